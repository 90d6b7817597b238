package com.ralvizo.analytics;

import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.model.UnresolvedTrack;
import com.ralvizo.analytics.model.User;
import com.ralvizo.analytics.repository.LicenseTrackRepository;
import com.ralvizo.analytics.repository.UnresolvedTrackRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.stringContainsInOrder;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
class LicenseTrackingJobsTest {

    private static final String KEY = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private LicenseTrackRepository licenseTrackRepository;
    @Autowired
    private UnresolvedTrackRepository unresolvedTrackRepository;

    @BeforeEach
    void clean() {
        licenseTrackRepository.deleteAll();
        unresolvedTrackRepository.deleteAll();
    }

    private void track(String licenseTracks) throws Exception {
        mockMvc.perform(post("/v1/track").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"licenseTracks\":[" + licenseTracks + "]}"))
                .andExpect(content().json("{\"success\":true}"));
    }

    private static String dynamoTrack(String tableCount, String users, boolean target) {
        return """
                {"licenseKey":"%s","jdbcUrl":"dynamodb://east","databaseName":"DynamoDB","targetId":"dyn",
                 "target":%s,"additionalAttributes":{"tableCount":"%s"},"users":%s}
                """.formatted(KEY, target, tableCount, users);
    }

    @Test
    void repeatedTrackMergesIntoStoredRow() throws Exception {
        track(dynamoTrack("8", "[{\"user\":\"alice\"}]", false));
        track(dynamoTrack("25", "[{\"user\":\"alice\",\"count\":5},{\"user\":\"bob\"}]", true));

        LicenseTrack stored = licenseTrackRepository.findByLicenseKeyAndTargetId(KEY, "dyn").orElseThrow();
        assertThat(stored.getUsers()).extracting(User::getUser, User::getCount)
                .containsExactly(tuple("alice", 2L), tuple("bob", 1L));
        assertThat(stored.isTarget()).isTrue();
        assertThat(stored.isReference()).isFalse();
        assertThat(stored.getAdditionalAttributes()).containsEntry("tableCount", "25");
        assertThat(licenseTrackRepository.count()).isEqualTo(1);
        assertThat(stored.hashCode()).isEqualTo(stored.hashCode());
        assertThat(stored.toString()).contains("alice", "bob");
    }

    @Test
    void jsonReportSummarisesTracks() throws Exception {
        track("""
                {"licenseKey":"%s","jdbcUrl":"jdbc:postgresql://db/app","schema":"public","targetId":"pg",
                 "users":[{"user":"alice"}]},
                {"licenseKey":"null","jdbcUrl":"jdbc:h2:mem:x","targetId":"h2","users":[{"user":"alice"}]}
                """.formatted(KEY));

        mockMvc.perform(get("/v1/report").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.summary.totalLicensesTracked").value(2))
                .andExpect(jsonPath("$.summary.activeLicenses").value(2))
                .andExpect(jsonPath("$.summary.expiredLicenses").value(0))
                .andExpect(jsonPath("$.summary.totalLicensedTargetsForActiveLicenses").value("0"))
                .andExpect(jsonPath("$.summary.totalUniqueTargetsForActiveLicenses").value(2))
                .andExpect(jsonPath("$.licenseInventory[0].key").value("ABCDEFGHI...WXYZ0123"))
                .andExpect(jsonPath("$.licenseInventory[0].status").value("Active"))
                .andExpect(jsonPath("$.licenseInventory[1].key").value("OSS"))
                .andExpect(jsonPath("$.usagePerTrackingId.alice.length()").value(2))
                .andExpect(jsonPath("$.usagePerTrackingId.alice[0].uniqueTargets[0].jdbcUrl").value("jdbc:postgresql://db/app"))
                .andExpect(jsonPath("$.unresolvedTargets").isEmpty())
                .andExpect(jsonPath("$.totalUnresolvedCount").value(0));
    }

    private void trackTwoKeysAndOneUnresolved() throws Exception {
        track("""
                {"licenseKey":"%s","jdbcUrl":"jdbc:postgresql://db/app","targetId":"pg","users":[{"user":"alice"}]},
                {"licenseKey":"KEY-2","jdbcUrl":"jdbc:mysql://db/shop","targetId":"my","users":[{"user":"bob"}]}
                """.formatted(KEY));
        UnresolvedTrack unresolved = new UnresolvedTrack();
        unresolved.setLicenseKey("KEY-2");
        unresolved.setJdbcUrl("jdbc:odd://lost");
        unresolved.setTrackingId("carol");
        unresolvedTrackRepository.save(unresolved);
    }

    @Test
    void textReportListsInventoryUsageAndUnresolvedTargets() throws Exception {
        trackTwoKeysAndOneUnresolved();

        mockMvc.perform(get("/v1/report").accept(MediaType.TEXT_PLAIN))
                .andExpect(content().string(stringContainsInOrder(
                        "| ABCDEFGHI...WXYZ0123 |", "| Active", "| KEY-2",
                        "- Tracking ID: alice", "- License key: ABCDEFGHI...WXYZ0123",
                        "      - URL: jdbc:postgresql://db/app",
                        "- Tracking ID: bob", "      - URL: jdbc:mysql://db/shop",
                        "Unresolved Targets", "Showing 1 unresolved targets",
                        "- URL: jdbc:odd://lost", "Tracking ID: carol", "Occurrences: 1")));
    }

    @Test
    void htmlReportListsInventoryUsageAndUnresolvedTargets() throws Exception {
        trackTwoKeysAndOneUnresolved();

        mockMvc.perform(get("/v1/report").accept(MediaType.TEXT_HTML))
                .andExpect(content().string(stringContainsInOrder(
                        "<div class=\"header-image\">", "<td>2</td>",
                        "<td>ABCDEFGHI...WXYZ0123</td>", "<td>Active</td>", "<td>KEY-2</td>",
                        "Tracking ID: alice", "URL: jdbc:postgresql://db/app",
                        "Tracking ID: bob", "URL: jdbc:mysql://db/shop",
                        "Showing <strong>1</strong> unresolved targets",
                        "<td>jdbc:odd://lost</td>", "<td>carol</td>", "<td>1</td>")))
                .andExpect(content().string(not(containsString("Error generating report"))));
    }

    @Test
    void reportsCountTheTargetsDynamoDbTablesConsume() throws Exception {
        String postgres = """
                {"licenseKey":"%s","jdbcUrl":"jdbc:postgresql://db/app","targetId":"pg","users":[{"user":"alice"}]}
                """.formatted(KEY);
        track(postgres + "," + dynamoTrack("25", "[{\"user\":\"alice\"}]", true));
        track(dynamoTrack("8", "[{\"user\":\"alice\"}]", true));

        mockMvc.perform(get("/v1/report").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.licenseInventory[0].uniqueTargets").value(4))
                .andExpect(jsonPath("$.summary.totalUniqueTargetsForActiveLicenses").value(4));
        mockMvc.perform(get("/v1/report").accept(MediaType.TEXT_PLAIN))
                .andExpect(content().string(stringContainsInOrder(
                        "Total Number of Unique Targets for Active Licenses: 4", "| 4              |")));
    }
}
