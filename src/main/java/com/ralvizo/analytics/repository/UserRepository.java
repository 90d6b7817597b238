/*
 * Spring Data repository giving list-returning CRUD access to User entities.
 */
package com.ralvizo.analytics.repository;

import com.ralvizo.analytics.model.User;

import org.springframework.data.repository.ListCrudRepository;

public interface UserRepository extends ListCrudRepository<User, Integer> {
}
