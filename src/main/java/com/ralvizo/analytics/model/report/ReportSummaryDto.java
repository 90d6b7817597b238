/*
 * Summary counts for a license report; the Lombok all-args constructor takes the fields in
 * declaration order, so reordering fields silently changes the meaning of every caller's
 * positional arguments.
 */
package com.ralvizo.analytics.model.report;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReportSummaryDto {
    private final int totalLicensesTracked;
    private final int activeLicenses;
    private final int activeLicensesNearingExpiry;
    private final int expiredLicenses;
    private final String totalLicensedTargetsForActiveLicenses;
    private final long totalUniqueTargetsForActiveLicenses;
    private final int nearingExpiryThresholdDays;
}
