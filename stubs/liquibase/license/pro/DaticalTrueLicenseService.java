// Stand-in for Liquibase's license service. The real service checks keys and cannot be had here, so
// this one always refuses: no key is valid and no key has an expiration date or license details.
package liquibase.license.pro;

import java.util.Date;

import liquibase.license.LicenseInfo;

public class DaticalTrueLicenseService {

    public boolean licenseIsValid(String subject) {
        return false;
    }

    public Date getExpirationDate() {
        return null;
    }

    public LicenseInfo getLicenseInfoObject() {
        return null;
    }
}
