/*
 * Builds plain-text report sections: a license inventory table, a usage summary grouped by
 * tracking ID, and a list of unresolved targets. The methods share no state and can be called in
 * any order; each returns a finished string. The inventory table is rendered by Liquibase
 * TableOutput into an in-memory buffer. The usage summary loads every user through the repository
 * and groups them in memory. The unresolved section only formats the list and total count it is
 * given. Each call creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.ralvizo.analytics.util;

import com.ralvizo.analytics.model.UnresolvedTrack;
import com.ralvizo.analytics.model.User;
import com.ralvizo.analytics.model.report.License;
import com.ralvizo.analytics.model.report.LicenseUsage;
import com.ralvizo.analytics.model.report.Target;
import com.ralvizo.analytics.repository.UserRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.exception.LiquibaseException;
import liquibase.util.TableOutput;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

@Log4j2
@UtilityClass
public class TextReportUtils {

    /**
     * Emits the header row, then one row per license in the set's iteration order, and returns the
     * rendered table or a fixed error message.
     */
    public static String generateLicenseInventoryTable(LinkedHashSet<License> licenses) {
        final SimpleDateFormat dateWithoutTimeFormatter = new SimpleDateFormat("yyyy-MM-dd");


        // One width per column, passed to TableOutput with the rows, and kept in step with the
        // eight header labels below.
        final List<Integer> headerWidths = Arrays.asList(20, 20, 14, 11, 11, 28, 16, 14);
        // Wrapped in an ArrayList because singletonList is immutable and license rows are appended
        // after the header.
        final List<List<String>> licenseInventoryTableData = new ArrayList<>(Collections.singletonList(
                Arrays.asList("License Key",
                        "Issued To",
                        "Status",
                        "Issued Date",
                        "Expiry Date",
                        "Last Used",
                        "Licensed Targets",
                        "Unique Targets")));
        for (License license : licenses) {
            final List<String> row = new ArrayList<>();
            // A null or "null" key prints as OSS. Any other key is middle-abbreviated to at most
            // 20 characters.
            row.add(LicenseKeyUtils.prettyPrintLicenseKey(license.getKey()));

            String issuedTo = license.getIssuedTo();
            // The literal string "null" is shown as an empty cell, the same as a real null.
            row.add(SpecialStringUtils.isNullish(issuedTo) ? "" : issuedTo);

            // Expired is checked first, so a license that is both expired and nearing expiry shows
            // as Expired.
            if (license.isExpired()) {
                row.add("Expired");
            } else if (license.isNearingExpiry()) {
                row.add("Nearing expiry");
            } else {
                row.add("Active");
            }

            Date issuedDate = license.getIssuedDate();
            // Null dates give an empty cell, and non-null dates are shown as yyyy-MM-dd without a
            // time.
            row.add(issuedDate == null ? "" : dateWithoutTimeFormatter.format(issuedDate));

            Date expirationDate = license.getExpirationDate();
            row.add(expirationDate == null ? "" : dateWithoutTimeFormatter.format(expirationDate));
            // Unlike the dates, there is no null check here; if getLastUsed returns a null
            // reference, String.valueOf writes the text null.
            row.add(String.valueOf(license.getLastUsed()));
            // A maxLicenses value of exactly "1" is shown as Unlimited, and any other string is
            // copied as is; equals is called on it, so it must be non-null.
            row.add(license.getMaxLicenses().equals("1") ? "Unlimited" : license.getMaxLicenses());
            row.add(String.valueOf(license.getConsumedLicenses()));
            licenseInventoryTableData.add(row);
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintWriter printWriter = new PrintWriter(baos);
        try {
            // The writer feeds the byte buffer, and the table text is read back from that buffer
            // below.
            TableOutput.formatOutput(licenseInventoryTableData, headerWidths, true, printWriter);
        } catch (LiquibaseException e) {
            log.error("Failed to generate report table.", e);
            // Returns a message rather than throwing, so callers always get a string.
            return "Failed to generate table. Check LLU logs.";
        }
        return baos.toString();
    }

    /**
     * Generates the license usage summary grouped by tracking ID.
     */
    public static String generateLicenseUsagePerTrackingId(final UserRepository userRepository) {
        // Group all users by tracking ID, merging usages of the same license key.
        List<User> allUsers = userRepository.findAll();
        // Users are grouped by getUser into a LinkedHashMap, and a null tracking ID makes
        // groupingBy throw NullPointerException. Within each group the users are keyed by license
        // key, so users sharing both values merge. Example: two users with tracking ID t1 and key
        // K, on targets A and B, become one LicenseUsage for K that holds both targets.
        LinkedHashMap<String, List<LicenseUsage>> transformed = allUsers.stream()
                .collect(Collectors.groupingBy(
                        User::getUser,
                        LinkedHashMap::new,
                        Collectors.collectingAndThen(
                                Collectors.toMap(
                                        user -> user.getLicenseTrack().getLicenseKey(),
                                        user -> new LicenseUsage(
                                                user.getLicenseTrack().getLicenseKey(),
                                                user.getLastSeen(),
                                                new Target(user.getLicenseTrack().getTargetId(),
                                                        user.getLicenseTrack().getJdbcUrl(),
                                                        user.getLicenseTrack().getSchema(),
                                                        user.getLicenseTrack().getCatalog(),
                                                        user.getLicenseTrack().getDatabaseName(),
                                                        user.getLicenseTrack().getAdditionalAttributes())
                                        ),
                                        (existing, newEntry) -> {
                                            // The first usage built for a key is kept, and it
                                            // absorbs the targets of every later one, so its
                                            // target collection must be mutable.
                                            existing.getUniqueTargets().addAll(newEntry.getUniqueTargets());
                                            // How lastSeen is combined is left to
                                            // LicenseUsage.updateLastSeen.
                                            existing.updateLastSeen(newEntry.getLastSeen());
                                            return existing;
                                        },
                                        LinkedHashMap::new
                                ),
                                map -> new ArrayList<>(map.values())
                        )
                ));
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, List<LicenseUsage>> entry : transformed.entrySet()) {
            result.append("- Tracking ID: ").append(entry.getKey()).append(System.lineSeparator());
            for (LicenseUsage usage : entry.getValue()) {
                // Each usage is appended through its toString, with no separator added here.
                result.append(usage);
            }
        }

        // Trims surrounding whitespace; with no users the result is an empty string.
        return result.toString().trim();
    }
    
    /**
     * Generates a formatted text section showing unresolved database targets.
     * @param unresolvedTracks List of unresolved tracks to display (may be limited to recent ones)
     * @param totalCount Total number of unresolved tracks in the database (for accurate reporting)
     * @return Formatted text section or empty string if no unresolved tracks
     */
    public static String generateUnresolvedTargetsSection(List<UnresolvedTrack> unresolvedTracks, long totalCount) {
        // A null or empty list gives an empty string, so the caller can leave the section out.
        if (unresolvedTracks == null || unresolvedTracks.isEmpty()) {
            return "";
        }
        
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final StringBuilder result = new StringBuilder();
        
        result.append("Unresolved Targets").append(System.lineSeparator());
        result.append("------------------").append(System.lineSeparator());
        result.append("Liquibase encountered errors while identifying these database targets.").append(System.lineSeparator());
        result.append("This may indicate connection issues, insufficient permissions, or unsupported database configurations.").append(System.lineSeparator());
        result.append("These entries are NOT counted toward licensed targets.").append(System.lineSeparator());
        result.append(System.lineSeparator());
        
        // Show what we're actually displaying vs total count
        if (unresolvedTracks.size() < totalCount) {
            result.append(String.format("Showing the latest %d of %d unresolved targets from the last 30 days.", 
                    unresolvedTracks.size(), totalCount));
        } else {
            // Reached when the list is at least as large as totalCount, and it is totalCount that
            // is printed.
            result.append(String.format("Showing %d unresolved targets from the last 30 days.", totalCount));
        }
        result.append(System.lineSeparator());
        result.append(System.lineSeparator());
        
        for (UnresolvedTrack track : unresolvedTracks) {
            // A null field is appended as the text null by StringBuilder.
            result.append("- URL: ").append(track.getJdbcUrl()).append(System.lineSeparator());
            result.append("  Schema: ").append(track.getSchema()).append(System.lineSeparator());
            result.append("  Catalog: ").append(track.getCatalog()).append(System.lineSeparator());
            result.append("  Database: ").append(track.getDatabaseName()).append(System.lineSeparator());
            result.append("  Tracking ID: ").append(track.getTrackingId()).append(System.lineSeparator());
            result.append("  Occurrences: ").append(track.getOccurrenceCount()).append(System.lineSeparator());
            // Formatting is done on getLastSeen, so it must be non-null.
            result.append("  Last seen: ").append(dateFormatter.format(track.getLastSeen())).append(System.lineSeparator());
            result.append(System.lineSeparator());
        }
        
        // Trimming removes the blank line left after the last entry.
        return result.toString().trim();
    }
}
