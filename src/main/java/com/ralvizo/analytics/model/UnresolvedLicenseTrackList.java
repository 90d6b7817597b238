/*
 * Mutable Lombok wrapper holding LicenseTrack entities, not UnresolvedTrack ones.
 */
package com.ralvizo.analytics.model;

import java.util.List;

import lombok.Data;

@Data
public class UnresolvedLicenseTrackList {
    private List<LicenseTrack> licenseTracks;
}
