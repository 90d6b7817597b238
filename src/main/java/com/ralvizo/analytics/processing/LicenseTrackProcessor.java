/*
 * Merges batches of incoming license tracks into stored rows keyed by license key and target id,
 * and computes how many licenses one row consumes. A batch element with no stored match is saved
 * as received. A matched element folds into the stored row: per-user counts and timestamps, sticky
 * reference and target flags, a DynamoDB table count that only grows, and a refreshed last-seen
 * time. The static helpers read and write the table count as a string attribute and turn
 * unparseable values into warnings.
 */
package com.ralvizo.analytics.processing;

import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.model.User;
import com.ralvizo.analytics.repository.LicenseTrackRepository;
import com.ralvizo.analytics.util.LogSanitizationUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
public class LicenseTrackProcessor implements Processor<List<LicenseTrack>> {
    private static final String DYNAMODB_DATABASE_NAME = "DynamoDB";
    private static final String TABLE_COUNT_ATTRIBUTE = "tableCount";

    /**
     * Supplies both the lookup that decides merge versus insert and the save that persists the
     * outcome.
     */
    private final LicenseTrackRepository licenseTrackRepository;

    public LicenseTrackProcessor(LicenseTrackRepository licenseTrackRepository) {
        this.licenseTrackRepository = licenseTrackRepository;
    }

    @Override
    public void process(List<LicenseTrack> event) {
        for (LicenseTrack licenseTrack : event) {
            log.trace("Processing {}", LogSanitizationUtils.buildSafeLogMessage(licenseTrack));
            // The pair of license key and target id identifies a stored row; other fields of the
            // incoming track play no part in matching.
            Optional<LicenseTrack> existing = licenseTrackRepository.findByLicenseKeyAndTargetId(
                    licenseTrack.getLicenseKey(),
                    licenseTrack.getTargetId());
            if (existing.isPresent()) {
                LicenseTrack existingLicenseTrack = existing.get();
                // A single timestamp per matched element, so the refreshed users and the row's
                // last-seen time carry the same value.
                Date now = new Date();
                // Append new users or update existing ones
                for (User newUser : licenseTrack.getUsers()) {
                    // Users are matched by name: a known user gets one added to its count and a
                    // new last-seen time, whatever the incoming user's own count was.
                    Optional<User> existingUser = existingLicenseTrack.getUserByName(newUser.getUser());
                    if (existingUser.isPresent()) {
                        existingUser.get().setLastSeen(now);
                        existingUser.get().setCount(existingUser.get().getCount() + 1);
                    } else {
                        // The back-reference is pointed at the stored row before the user is
                        // added, so the user belongs to the row that is saved rather than to the
                        // discarded incoming track.
                        newUser.setLicenseTrack(existingLicenseTrack);
                        existingLicenseTrack.getUsers().add(newUser);
                    }
                }
                // Update the reference and target flags if the new event has them set to true
                if (licenseTrack.isReference()) {
                    existingLicenseTrack.setReference(true);
                }

                if (licenseTrack.isTarget()) {
                    existingLicenseTrack.setTarget(true);
                }

                // For DynamoDB targets, keep the largest tableCount seen so far.
                if (DYNAMODB_DATABASE_NAME.equals(existingLicenseTrack.getDatabaseName())) {
                    updateDynamoTableCountIfBigger(existingLicenseTrack, licenseTrack);
                }

                // Update last seen
                existingLicenseTrack.setLastSeen(now);

                licenseTrackRepository.save(existingLicenseTrack);
            } else {
                // No stored match, so the incoming track becomes the row as received, users
                // included.
                licenseTrackRepository.save(licenseTrack);
            }
        }
    }

    /**
     * Returns the number of distinct licensed resources this LicenseTrack consumes.
     * For DynamoDB, one LicenseTrack row may represent multiple tables based on the {@value #TABLE_COUNT_ATTRIBUTE} attribute
     * (10 tables = 1 license); all other targets are 1:1.
     */
    public static long consumedTargets(LicenseTrack track) {
        if (DYNAMODB_DATABASE_NAME.equals(track.getDatabaseName()) && track.getAdditionalAttributes() != null) {
            String tableCountStr = track.getAdditionalAttributes().get(TABLE_COUNT_ATTRIBUTE);
            if (tableCountStr != null) {
                try {
                    int tableCount = Integer.parseInt(tableCountStr);
                    // Every 10 tables, or part of them, consume 1 license.
                    return (long) Math.ceil(tableCount / 10.0);
                } catch (NumberFormatException e) {
                    log.warn("Could not parse {} '{}' as integer; falling back to 1 target for this row",
                            TABLE_COUNT_ATTRIBUTE, tableCountStr);
                    return 1L;
                }
            }
        }
        return 1L;
    }

    /**
     * Bumps the existing DynamoDB LicenseTrack's {@value #TABLE_COUNT_ATTRIBUTE} to the incoming value
     * if the incoming value is larger.
     */
    static void updateDynamoTableCountIfBigger(LicenseTrack existing, LicenseTrack incoming) {
        if (incoming.getAdditionalAttributes() == null) {
            return;
        }
        Integer incomingCount = parseTableCount(incoming.getAdditionalAttributes().get(TABLE_COUNT_ATTRIBUTE));
        if (incomingCount == null) {
            return;
        }
        Map<String, String> existingAttrs = existing.getAdditionalAttributes();
        Integer existingCount = existingAttrs == null ? null : parseTableCount(existingAttrs.get(TABLE_COUNT_ATTRIBUTE));
        if (existingCount != null && incomingCount <= existingCount) {
            return;
        }
        // A row with no attribute map gets a new one attached, so the count has somewhere to be
        // written.
        if (existingAttrs == null) {
            existingAttrs = new HashMap<>();
            existing.setAdditionalAttributes(existingAttrs);
        }
        // Stored in canonical decimal form, so an incoming "007" is written as "7".
        existingAttrs.put(TABLE_COUNT_ATTRIBUTE, String.valueOf(incomingCount));
    }

    /**
     * Returns null both for a missing value and for one that is not an int, so callers treat the
     * two the same; only the latter logs a warning.
     */
    private static Integer parseTableCount(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.warn("Could not parse {} '{}' as integer; ignoring for licensing calculation", TABLE_COUNT_ATTRIBUTE, value);
            return null;
        }
    }
}
