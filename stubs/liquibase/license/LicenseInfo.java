// Stand-in for Liquibase's LicenseInfo: the details of a license, as this project reads them.
package liquibase.license;

import java.util.Date;

import lombok.Value;

@Value
public class LicenseInfo {
    String info;
    String issuedTo;
    Date issuedDate;
}
