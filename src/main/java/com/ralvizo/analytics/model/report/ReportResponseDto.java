/*
 * Immutable response payload for a license report: Lombok generates getters, equals, hashCode,
 * toString and a constructor taking the five fields in declaration order, with no setters because
 * every field is final.
 */
package com.ralvizo.analytics.model.report;

import com.ralvizo.analytics.model.UnresolvedTrack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReportResponseDto {
    private final ReportSummaryDto summary;
    /**
     * Inventory of licenses.
     * Uses LinkedHashSet to preserve insertion order.
     */
    private final LinkedHashSet<License> licenseInventory;
    private final Map<String, List<LicenseUsage>> usagePerTrackingId;
    private final List<UnresolvedTrack> unresolvedTargets;
    private final long totalUnresolvedCount;
}
