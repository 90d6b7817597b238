// Stand-in for Liquibase's NoOpLogService: a log service that logs nothing; this project only constructs it.
package liquibase.logging.core;

public class NoOpLogService {
}
