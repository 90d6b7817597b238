/*
 * Records license tracks that arrive in an unresolved list as unresolved entries, one stored row
 * per combination of license key, JDBC URL, schema, catalog, database name and tracking id. Each
 * incoming track either bumps an existing row's occurrence count and last-seen time, or creates a
 * new row from its connection fields. The tracking id is not a field of the track itself: it is
 * taken from the name of the first user attached to it.
 */
package com.ralvizo.analytics.processing;

import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.model.UnresolvedLicenseTrackList;
import com.ralvizo.analytics.model.UnresolvedTrack;
import com.ralvizo.analytics.repository.UnresolvedTrackRepository;
import com.ralvizo.analytics.util.LogSanitizationUtils;

import java.util.Date;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
public class UnresolvedTrackProcessor implements Processor<UnresolvedLicenseTrackList> {
    private final UnresolvedTrackRepository unresolvedTrackRepository;

    public UnresolvedTrackProcessor(UnresolvedTrackRepository unresolvedTrackRepository) {
        this.unresolvedTrackRepository = unresolvedTrackRepository;
    }

    @Override
    public void process(UnresolvedLicenseTrackList event) {
        // Each track in the list is handled and saved on its own; repeats within one list hit the
        // row saved earlier and increment it.
        for (LicenseTrack incoming : event.getLicenseTracks()) {
            // Null when the track has no users, and that null becomes part of the lookup key and
            // of any row created.
            String trackingId = extractTrackingId(incoming);
            log.trace("Processing unresolved trackingId={} {}", LogSanitizationUtils.sanitizeForLog(trackingId), LogSanitizationUtils.buildSafeLogMessage(incoming));
            // All six values must match, nulls included as passed, so the same target seen under a
            // different tracking id gets its own row.
            Optional<UnresolvedTrack> existing = unresolvedTrackRepository
                    .findByLicenseKeyAndJdbcUrlAndSchemaAndCatalogAndDatabaseNameAndTrackingId(
                            incoming.getLicenseKey(),
                            incoming.getJdbcUrl(),
                            incoming.getSchema(),
                            incoming.getCatalog(),
                            incoming.getDatabaseName(),
                            trackingId);
            if (existing.isPresent()) {
                UnresolvedTrack track = existing.get();
                // Repeat sightings add one per incoming track; user counts and other fields of the
                // incoming track are ignored.
                track.setOccurrenceCount(track.getOccurrenceCount() + 1);
                track.setLastSeen(new Date());
                // As with resolved tracks, target and reference flags are only ever raised, never
                // cleared.
                if (incoming.isTarget()) {
                    track.setTarget(true);
                }
                if (incoming.isReference()) {
                    track.setReference(true);
                }
                unresolvedTrackRepository.save(track);
            } else {
                // Only the key fields and the two flags are copied; occurrence count and last-seen
                // time are left to the entity's own defaults.
                UnresolvedTrack newTrack = new UnresolvedTrack();
                newTrack.setLicenseKey(incoming.getLicenseKey());
                newTrack.setJdbcUrl(incoming.getJdbcUrl());
                newTrack.setSchema(incoming.getSchema());
                newTrack.setCatalog(incoming.getCatalog());
                newTrack.setDatabaseName(incoming.getDatabaseName());
                newTrack.setTrackingId(trackingId);
                newTrack.setTarget(incoming.isTarget());
                newTrack.setReference(incoming.isReference());
                unresolvedTrackRepository.save(newTrack);
            }
        }
    }

    /**
     * Only the first user's name is used; any further users on the track are ignored.
     */
    private String extractTrackingId(LicenseTrack incoming) {
        if (incoming.getUsers() != null && !incoming.getUsers().isEmpty()) {
            return incoming.getUsers().get(0).getUser();
        }
        return null;
    }
}
