/*
 * Serves a license usage report in three forms, chosen by the requested content type: plain text,
 * JSON and HTML. The text and JSON handlers each load every license track row and sum the consumed
 * targets per key. They collapse the rows into one License per key with getLicenses and compute
 * the same summary counts. They then add per-user usage and recently seen unresolved targets. The
 * HTML handler calls the JSON handler and renders its result, so those two share one path, and the
 * repositories are only read here.
 */
package com.ralvizo.analytics.api;

import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.model.UnresolvedTrack;
import com.ralvizo.analytics.model.User;
import com.ralvizo.analytics.model.report.License;
import com.ralvizo.analytics.model.report.LicenseReport;
import com.ralvizo.analytics.model.report.LicenseUsage;
import com.ralvizo.analytics.model.report.ReportResponseDto;
import com.ralvizo.analytics.model.report.ReportSummaryDto;
import com.ralvizo.analytics.model.report.Target;
import com.ralvizo.analytics.processing.LicenseTrackProcessor;
import com.ralvizo.analytics.repository.LicenseTrackRepository;
import com.ralvizo.analytics.repository.UnresolvedTrackRepository;
import com.ralvizo.analytics.repository.UserRepository;
import com.ralvizo.analytics.util.TextReportUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@RequestMapping(path = "v1/report")
@Log4j2
public class ReportEndpoint {

    /**
     * Used only for display in the heading and summary; reading it from License keeps the printed
     * window equal to that constant.
     */
    private static final int EXPIRATION_WARNING_DAYS = License.NEARING_EXPIRY_THRESHOLD_DAYS;

    /**
     * Both reports list the latest this many unresolved targets seen in the last 30 days.
     */
    private static final int MAX_UNRESOLVED_TARGETS = 50;
    /**
     * Together with the cap above, this sets the window: rows whose last seen time is after now
     * minus this many days.
     */
    private static final int UNRESOLVED_TARGETS_DAYS = 30;

    /**
     * Source of the license track rows that every summary figure is computed from.
     */
    private final LicenseTrackRepository repository;
    /**
     * Read for per-user usage, by TextReportUtils in the text report and by
     * createUsagePerTrackingId in the JSON one.
     */
    private final UserRepository userRepository;
    /**
     * Queried twice per report, once for the capped newest page and once for the full count in the
     * same window.
     */
    private final UnresolvedTrackRepository unresolvedTrackRepository;

    public ReportEndpoint(LicenseTrackRepository repository, UserRepository userRepository,
                          UnresolvedTrackRepository unresolvedTrackRepository) {
        this.repository = repository;
        this.userRepository = userRepository;
        this.unresolvedTrackRepository = unresolvedTrackRepository;
    }

    /**
     * Computes every track-based figure in memory from one findAll list, step for step as in
     * report(), so a change to one method must be repeated in the other.
     */
    @GetMapping(produces = "text/plain")
    public String reportText() {
        // Every track row is loaded; the key set and per-key target sums below are derived from
        // this one list.
        List<LicenseTrack> licenseTracks = repository.findAll();

        // Unique license keys
        LinkedHashSet<String> licenseKeys = licenseTracks.stream()
                .map(LicenseTrack::getLicenseKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Group license tracks by license key
        Map<String, Long> targetCountsByLicenseId = licenseTracks.stream()
                .collect(Collectors.groupingBy(LicenseTrack::getLicenseKey,
                        Collectors.summingLong(LicenseTrackProcessor::consumedTargets)));

        // One License per key, in first-seen order, built with the per-key target sum; the active
        // and nearing-expiry counts below instead rebuild a License from every row, so a key
        // counts as active if any of its rows is not expired.
        LinkedHashSet<License> licenses = getLicenses(licenseTracks, targetCountsByLicenseId);

        // Total Number of Licensed Targets for Active Licenses
        List<String> activeMaxLicenses = licenses.stream()
                .filter(l -> !l.isExpired())
                .map(License::getMaxLicenses)
                .toList();
        // Holds either a number as text or the word Unlimited, which is why it is a String in both
        // outputs.
        String totalNumberLicensedTargetsForActiveLicenses;
        // Any active license whose maximum is the string Unlimited or exactly 1 makes the total
        // Unlimited; active maxima 10 and 20 give 30, but 10 and 1 give Unlimited.
        if(activeMaxLicenses.contains("Unlimited") || activeMaxLicenses.contains("1")) {
            totalNumberLicensedTargetsForActiveLicenses = "Unlimited";
        } else{
            totalNumberLicensedTargetsForActiveLicenses = String.valueOf(activeMaxLicenses.stream()
                    .mapToLong(l -> {
                        // Maxima that do not parse as a long count as zero, so 10 and abc sum to
                        // 10 instead of failing the report.
                        try {
                            return Long.parseLong(l);
                        } catch (NumberFormatException e) {
                            return 0L;
                        }
                    })
                    .sum());
        }

        // Total Number of Unique Targets
        long totalNumberUniqueTargetsForActiveLicenses = licenseTracks.stream()
                .filter(lt -> !License.fromLicenseTrack(lt, targetCountsByLicenseId).isExpired())
                .mapToLong(LicenseTrackProcessor::consumedTargets)
                .sum();

        // Number of Active License Keys
        LinkedHashSet<String> activeLicenseKeys = licenseTracks.stream()
                .filter(lt -> !License.fromLicenseTrack(lt, targetCountsByLicenseId).isExpired())
                .map(LicenseTrack::getLicenseKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Number of Active License Keys Nearing Expiration
        LinkedHashSet<String> activeLicenseKeysNearingExpiration = licenseTracks.stream()
                .filter(lt -> License.fromLicenseTrack(lt, targetCountsByLicenseId).isNearingExpiry())
                .map(LicenseTrack::getLicenseKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Computed once and shared by the page query and the count, so both cover the same window.
        Date cutoff = DateUtils.addDays(new Date(), -UNRESOLVED_TARGETS_DAYS);
        // First page, newest last seen first, at most 50 rows; the count passed alongside covers
        // the whole window and can exceed the size of this list.
        List<UnresolvedTrack> unresolvedTargets = unresolvedTrackRepository.findByLastSeenAfterOrderByLastSeenDesc(
                cutoff, PageRequest.of(0, MAX_UNRESOLVED_TARGETS));

        // Expired Licenses is all keys minus active keys, so 5 keys with 3 active gives 2. The
        // unique-target figure sums the targets that non-expired track rows consume. Placeholders
        // and arguments must stay in the same order.
        return String.format("""
                Liquibase Secure License Tracking Report
                =====================================
                
                License Tracking Summary
                ------------------------
                Number of licenses tracked: %s
                Active Licenses: %s
                Active Licenses Nearing Expiry (Next %s days): %s
                Expired Licenses: %s
                Total Number of Licensed Targets for Active Licenses: %s
                Total Number of Unique Targets for Active Licenses: %s
                
                
                License Inventory and Utilization
                %s
                
                
                Active License Usage Per Tracking ID
                ------------------------------------
                %s
                
                %s
                """,
                licenseKeys.size(),
                activeLicenseKeys.size(),
                EXPIRATION_WARNING_DAYS,
                activeLicenseKeysNearingExpiration.size(),
                licenseKeys.size() - activeLicenseKeys.size(),
                totalNumberLicensedTargetsForActiveLicenses,
                totalNumberUniqueTargetsForActiveLicenses,
                TextReportUtils.generateLicenseInventoryTable(licenses).trim(),
                TextReportUtils.generateLicenseUsagePerTrackingId(userRepository),
                TextReportUtils.generateUnresolvedTargetsSection(unresolvedTargets,
                        unresolvedTrackRepository.countByLastSeenAfter(cutoff))
        );
    }

    /**
     * Packs the same figures as reportText into a ReportSummaryDto, together with the licenses,
     * per-user usage and unresolved targets; reportHtml also depends on this method.
     */
    @GetMapping(produces = "application/json")
    public ReportResponseDto report() {
        List<LicenseTrack> licenseTracks = repository.findAll();

        // Unique license keys
        LinkedHashSet<String> licenseKeys = licenseTracks.stream()
                .map(LicenseTrack::getLicenseKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Group license tracks by license key
        Map<String, Long> targetCountsByLicenseId = licenseTracks.stream()
                .collect(Collectors.groupingBy(LicenseTrack::getLicenseKey,
                        Collectors.summingLong(LicenseTrackProcessor::consumedTargets)));

        // Same collapsing as in the text report; this set is returned as-is in the response.
        LinkedHashSet<License> licenses = getLicenses(licenseTracks, targetCountsByLicenseId);

        // Total Number of Licensed Targets
        List<String> activeMaxLicenses = licenses.stream()
                .filter(l -> !l.isExpired())
                .map(License::getMaxLicenses)
                .toList();
        String totalNumberLicensedTargetsForActiveLicenses;
        if(activeMaxLicenses.contains("Unlimited") || activeMaxLicenses.contains("1")) {
            // Same rule as the text report: Unlimited or 1 among the active maxima wins over any
            // sum.
            totalNumberLicensedTargetsForActiveLicenses = "Unlimited";
        } else{
            totalNumberLicensedTargetsForActiveLicenses = String.valueOf(activeMaxLicenses.stream()
                    .mapToLong(l -> {
                        try {
                            return Long.parseLong(l);
                        } catch (NumberFormatException e) {
                            // An unparseable maximum adds nothing to the sum.
                            return 0L;
                        }
                    })
                    .sum());
        }

        // Total Number of Unique Targets
        long totalNumberUniqueTargetsForActiveLicenses = licenseTracks.stream()
                .filter(lt -> !License.fromLicenseTrack(lt, targetCountsByLicenseId).isExpired())
                .mapToLong(LicenseTrackProcessor::consumedTargets)
                .sum();

        // Number of Active License Keys
        LinkedHashSet<String> activeLicenseKeys = licenseTracks.stream()
                .filter(lt -> !License.fromLicenseTrack(lt, targetCountsByLicenseId).isExpired())
                .map(LicenseTrack::getLicenseKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Number of Active License Keys Nearing Expiration
        LinkedHashSet<String> activeLicenseKeysNearingExpiration = licenseTracks.stream()
                .filter(lt -> License.fromLicenseTrack(lt, targetCountsByLicenseId).isNearingExpiry())
                .map(LicenseTrack::getLicenseKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Create report summary
        ReportSummaryDto summary = new ReportSummaryDto(
                licenseKeys.size(),
                activeLicenseKeys.size(),
                activeLicenseKeysNearingExpiration.size(),
                licenseKeys.size() - activeLicenseKeys.size(),
                totalNumberLicensedTargetsForActiveLicenses,
                totalNumberUniqueTargetsForActiveLicenses,
                EXPIRATION_WARNING_DAYS
        );

        // Create usage per tracking ID
        Map<String, List<LicenseUsage>> usagePerTrackingId = createUsagePerTrackingId();

        // Taken from the current clock on each call; with 30 days, a target last seen 31 days ago
        // is left out.
        Date cutoff = DateUtils.addDays(new Date(), -UNRESOLVED_TARGETS_DAYS);
        List<UnresolvedTrack> unresolvedTargets = unresolvedTrackRepository.findByLastSeenAfterOrderByLastSeenDesc(
                cutoff, PageRequest.of(0, MAX_UNRESOLVED_TARGETS));

        // The count uses the same cutoff as the page, so it is at least the number listed and may
        // exceed the 50 cap.
        return new ReportResponseDto(summary, licenses, usagePerTrackingId,
                unresolvedTargets, unresolvedTrackRepository.countByLastSeenAfter(cutoff));
    }

    /**
     * Renders the result of report() through LicenseReport, so the HTML shows the same numbers as
     * the JSON.
     */
    @GetMapping(produces = "text/html")
    public String reportHtml() {
        // Any exception from loading or rendering is logged and turned into a small error page
        // instead of propagating.
        try {
            ReportResponseDto reportData = report();
            LicenseReport licenseReport = new LicenseReport(reportData);
            return licenseReport.generateReportString();
        } catch (Exception e) {
            log.error("Failed to generate HTML report", e);
            // The message is escaped before it goes into markup, and String.valueOf turns a null
            // message into the text null.
            return "<html><body><h1>Error generating report</h1><p>" + HtmlUtils.htmlEscape(String.valueOf(e.getMessage())) + "</p></body></html>";
        }
    }


    /**
     * The first row seen for a key supplies its License, and later rows for that key only move
     * lastUsed forward; for rows of key A last used on day 5, then day 9, then day 7, the kept
     * License ends with day 9.
     */
    private static LinkedHashSet<License> getLicenses(List<LicenseTrack> licenseTracks, Map<String, Long> targetCountsByLicenseId) {
        LinkedHashMap<String, License> licenseMap = new LinkedHashMap<>();
        for (LicenseTrack licenseTrack : licenseTracks) {
            License license = License.fromLicenseTrack(licenseTrack, targetCountsByLicenseId);
            // The merge function keeps and returns the existing instance, so the map's insertion
            // order, and the set's order with it, follows each key's first appearance.
            licenseMap.merge(license.getKey(), license, (existing, incoming) -> {
                if (incoming.getLastUsed().after(existing.getLastUsed())) {
                    existing.setLastUsed(incoming.getLastUsed());
                }
                return existing;
            });
        }
        // Keys in the map are license keys, so the set holds one License per key whatever equality
        // License defines.
        return new LinkedHashSet<>(licenseMap.values());
    }

    /**
     * Groups user rows by their getUser value in first-seen order and builds one LicenseUsage per
     * license key within each group, merging duplicates; the result maps each user value to that
     * list.
     */
    private Map<String, List<LicenseUsage>> createUsagePerTrackingId() {
        // Every user row is loaded, and each row's linked track supplies the license key and
        // target details.
        List<User> allUsers = userRepository.findAll();
        
        // toMap throws on a duplicate key unless a merge function is given, and a duplicate occurs
        // whenever one user value has several rows for the same license key.
        return allUsers.stream()
                .collect(Collectors.groupingBy(
                        User::getUser,
                        LinkedHashMap::new,
                        Collectors.collectingAndThen(
                                Collectors.toMap(
                                        user -> user.getLicenseTrack().getLicenseKey(),
                                        user -> new LicenseUsage(
                                                user.getLicenseTrack().getLicenseKey(),
                                                user.getLastSeen(),
                                                new Target(
                                                        user.getLicenseTrack().getTargetId(),
                                                        user.getLicenseTrack().getJdbcUrl(),
                                                        user.getLicenseTrack().getSchema(),
                                                        user.getLicenseTrack().getCatalog(),
                                                        user.getLicenseTrack().getDatabaseName(),
                                                        user.getLicenseTrack().getAdditionalAttributes()
                                                )
                                        ),
                                        (existing, newEntry) -> {
                                            // Merge unique targets for the same license key within a tracking ID
                                            existing.getUniqueTargets().addAll(newEntry.getUniqueTargets());
                                            // Update last seen to the most recent
                                            existing.updateLastSeen(newEntry.getLastSeen());
                                            // The first LicenseUsage for a key is kept and changed
                                            // in place, so its key and position come from the
                                            // first row while targets and last seen accumulate.
                                            return existing;
                                        },
                                        LinkedHashMap::new
                                ),
                                map -> new ArrayList<>(map.values())
                        )
                ));
    }
}
