// Stand-in for Liquibase's LiquibaseException, written from this project's calls.
package liquibase.exception;

public class LiquibaseException extends Exception {

    public LiquibaseException(Throwable cause) {
        super(cause);
    }
}
