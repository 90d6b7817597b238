/*
 * Pairs one tracking id with its license usages through Lombok-generated accessors and
 * constructor.
 */
package com.ralvizo.analytics.model.report;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TrackingIdUsage {
    private final String trackingId;
    private final List<LicenseUsage> licenseUsages;
}
