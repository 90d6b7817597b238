package com.ralvizo.analytics.model.report;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

class LicenseRulesTest {

    private static License license(Date expirationDate, String maxLicenses) {
        return new License("KEY", expirationDate, maxLicenses, 1, "Acme", null, new Date());
    }

    @ParameterizedTest
    @CsvSource({"-1, Expired", "30, Nearing Expiry", "120, Active"})
    void statusFollowsExpirationDate(int daysFromNow, String status) {
        assertThat(license(DateUtils.addDays(new Date(), daysFromNow), "5").getStatus()).isEqualTo(status);
    }

    @ParameterizedTest
    @CsvSource({"1, Unlimited", "50, 50"})
    void licensedTargetsShowOneAsUnlimited(String maxLicenses, String shown) {
        assertThat(license(null, maxLicenses).getLicensedTargets()).isEqualTo(shown);
    }
}
