package com.ralvizo.analytics.model.report;

import com.ralvizo.analytics.model.UnresolvedTrack;
import com.ralvizo.analytics.util.TextReportUtils;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

class UnresolvedSummaryWordingTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "3 | Showing the latest 1 of 3 unresolved | Showing the latest <strong>1</strong> of <strong>3</strong> unresolved",
            "1 | Showing 1 unresolved                 | Showing <strong>1</strong> unresolved"})
    void summariesSayWhenTheListIsCutShort(long total, String text, String html) {
        List<UnresolvedTrack> shown = List.of(new UnresolvedTrack());

        assertThat(TextReportUtils.generateUnresolvedTargetsSection(shown, total)).contains(text);
        assertThat(new LicenseReport.LicenseReportParameters(new ReportResponseDto(null, null, null, shown, total))
                .getUnresolvedSummaryMessage()).startsWith(html);
    }
}
