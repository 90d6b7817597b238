/*
 * Spring Data repository for UnresolvedTrack entities that supports lookup by a six-field
 * identity, plus listing and counting of entries whose lastSeen falls after a cutoff.
 */
package com.ralvizo.analytics.repository;

import com.ralvizo.analytics.model.UnresolvedTrack;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UnresolvedTrackRepository extends ListCrudRepository<UnresolvedTrack, Integer> {
    /**
     * Derived query in which all six fields must match, giving an empty Optional when none does.
     */
    Optional<UnresolvedTrack> findByLicenseKeyAndJdbcUrlAndSchemaAndCatalogAndDatabaseNameAndTrackingId(
            @Param("licenseKey") String licenseKey,
            @Param("jdbcUrl") String jdbcUrl,
            @Param("schema") String schema,
            @Param("catalog") String catalog,
            @Param("databaseName") String databaseName,
            @Param("trackingId") String trackingId);

    /**
     * Returns tracks seen strictly after the cutoff, newest first, and the Pageable caps how many
     * rows are loaded.
     */
    List<UnresolvedTrack> findByLastSeenAfterOrderByLastSeenDesc(Date lastSeen, Pageable pageable);
    
    /**
     * Uses the same strict greater-than cutoff as the listing query, so the total can be compared
     * with the size of a page.
     */
    @Query("SELECT COUNT(u) FROM UnresolvedTrack u WHERE u.lastSeen > :cutoff")
    long countByLastSeenAfter(@Param("cutoff") Date cutoff);
}
