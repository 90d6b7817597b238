/*
 * Supplies the base report renderer with a fixed template root and name. It also supplies, as the
 * template's data, a LicenseReportParameters built from the report DTO on each call. That
 * parameters object stamps the generation time once at construction and exposes the DTO through
 * getters that the template reads. Along the way it turns the per-tracking-id map into a list and
 * composes an HTML summary line for unresolved targets.
 */
package com.ralvizo.analytics.model.report;

import com.ralvizo.analytics.model.UnresolvedTrack;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class holds the logic for creating an html report displaying license
 * information
 */
public class LicenseReport extends AbstractLicenseReport {

    // the location of mustache templates that can be used for html templating.
    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html/";

    private static final String TEMPLATE_NAME = "license-report.html";

    private final ReportResponseDto reportData;

    public LicenseReport(ReportResponseDto reportData) {
        this.reportData = reportData;
    }

    @Override
    protected Object getReportParameters() {
        return new LicenseReportParameters(reportData);
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    protected String getTemplateResourceRoot() {
        return TEMPLATE_RESOURCE_ROOT;
    }

    public static class LicenseReportParameters {
        private final ReportResponseDto reportData;
        private final String generatedDate;

        public LicenseReportParameters(ReportResponseDto reportData) {
            this.reportData = reportData;
            // Uses the system default time zone. The pattern yields the full month name, two-digit
            // day and year, then "at" and the 24-hour time.
            this.generatedDate = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("MMMM dd, yyyy 'at' HH:mm:ss"));
        }

        public ReportResponseDto getReportData() {
            return reportData;
        }

        public String getGeneratedDate() {
            return generatedDate;
        }

        public ReportSummaryDto getSummary() {
            return reportData.getSummary();
        }

        /**
         * Each map entry becomes one TrackingIdUsage, in the map's iteration order, so the
         * template can walk each tracking id together with its usages.
         */
        public List<TrackingIdUsage> getUsagePerTrackingIdList() {
            List<TrackingIdUsage> result = new ArrayList<>();
            for (Map.Entry<String, List<LicenseUsage>> entry : reportData.getUsagePerTrackingId().entrySet()) {
                result.add(new TrackingIdUsage(entry.getKey(), entry.getValue()));
            }
            return result;
        }

        public boolean getHasUnresolvedTargets() {
            List<UnresolvedTrack> targets = reportData.getUnresolvedTargets();
            return targets != null && !targets.isEmpty();
        }

        public List<UnresolvedTrack> getUnresolvedTargets() {
            return reportData.getUnresolvedTargets();
        }

        public String getUnresolvedSummaryMessage() {
            List<UnresolvedTrack> targets = reportData.getUnresolvedTargets();
            if (targets == null || targets.isEmpty()) {
                return "";
            }

            // displayed counts the targets carried in this report, while total is the count across
            // all unresolved targets. For example, 50 shown of 120 gives the "latest 50 of 120"
            // wording. When displayed is not below total, only total is printed.
            int displayed = targets.size();
            long total = reportData.getTotalUnresolvedCount();

            if (displayed < total) {
                return String.format(
                    "Showing the latest <strong>%d</strong> of <strong>%d</strong> unresolved targets from the <strong>last 30 days</strong>.",
                    displayed, total);
            } else {
                return String.format(
                    "Showing <strong>%d</strong> unresolved targets from the <strong>last 30 days</strong>.",
                    total);
            }
        }
    }
}
