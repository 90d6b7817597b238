/*
 * Mutable Lombok data holder wrapping a list of LicenseTrack entities.
 */
package com.ralvizo.analytics.model;

import java.util.List;

import lombok.Data;

@Data
public class LicenseTrackList {
    private List<LicenseTrack> licenseTracks;
}
