/*
 * Spring Data repository giving list-returning CRUD access to LicenseTrack entities keyed by
 * Integer, plus one derived lookup.
 */
package com.ralvizo.analytics.repository;

import com.ralvizo.analytics.model.LicenseTrack;

import java.util.Optional;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LicenseTrackRepository extends ListCrudRepository<LicenseTrack, Integer> {
    /**
     * Derived query that must match both license key and target ID, returning an empty Optional
     * when no row matches.
     */
    Optional<LicenseTrack> findByLicenseKeyAndTargetId(@Param("licenseKey") String licenseKey,
                                                       @Param("targetId") String targetId);
}
