package com.ralvizo.analytics.processing;

import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.model.UnresolvedLicenseTrackList;
import com.ralvizo.analytics.model.UnresolvedTrack;
import com.ralvizo.analytics.model.User;
import com.ralvizo.analytics.repository.UnresolvedTrackRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ProcessorRulesTest {

    private static LicenseTrack withTableCount(String tableCount) {
        LicenseTrack track = new LicenseTrack();
        track.setDatabaseName("DynamoDB");
        Map<String, String> attributes = new HashMap<>();
        attributes.put("tableCount", tableCount);
        track.setAdditionalAttributes(attributes);
        return track;
    }

    @ParameterizedTest
    @CsvSource({"12, 8, 12", "12, many, 12", "many, 5, 5"})
    void tableCountKeepsLargestValidValue(String stored, String incoming, String expected) {
        LicenseTrack existing = withTableCount(stored);
        LicenseTrackProcessor.updateDynamoTableCountIfBigger(existing, withTableCount(incoming));
        assertThat(existing.getAdditionalAttributes()).containsEntry("tableCount", expected);
    }

    @Test
    void repeatedUnresolvedSightingCountsAndSwitchesFlagsOn() {
        UnresolvedTrackRepository repository = mock(UnresolvedTrackRepository.class);
        UnresolvedTrack stored = new UnresolvedTrack();
        stored.setJdbcUrl("jdbc:unknown://db");
        when(repository.findByLicenseKeyAndJdbcUrlAndSchemaAndCatalogAndDatabaseNameAndTrackingId(
                any(), any(), any(), any(), any(), any())).thenReturn(Optional.of(stored));

        LicenseTrack incoming = new LicenseTrack();
        incoming.setJdbcUrl("jdbc:unknown://db");
        incoming.setTarget(true);
        User user = new User();
        user.setUser("alice");
        incoming.setUsers(List.of(user));
        UnresolvedLicenseTrackList event = new UnresolvedLicenseTrackList();
        event.setLicenseTracks(List.of(incoming));

        new UnresolvedTrackProcessor(repository).process(event);

        verify(repository).findByLicenseKeyAndJdbcUrlAndSchemaAndCatalogAndDatabaseNameAndTrackingId(
                null, "jdbc:unknown://db", null, null, null, "alice");
        verify(repository).save(stored);
        assertThat(stored.getOccurrenceCount()).isEqualTo(2);
        assertThat(stored.isTarget()).isTrue();
        assertThat(stored.isReference()).isFalse();
    }
}
