// Stand-in for Liquibase's LicenseTier, written from this project's calls.
package liquibase.license.pro;

public enum LicenseTier {
    PRO("Liquibase Pro");

    private final String subject;

    LicenseTier(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }
}
