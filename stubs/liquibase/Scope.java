// Stand-in for Liquibase's Scope, written from this project's calls: holds the values of the current scope per thread.
package liquibase;

import java.util.HashMap;
import java.util.Map;

public class Scope {

    private static final ThreadLocal<Map<String, Object>> CURRENT = ThreadLocal.withInitial(HashMap::new);

    public enum Attr {
        logService
    }

    @FunctionalInterface
    public interface ScopedRunner {
        void run() throws Exception;
    }

    /**
     * Runs the block with the given values laid over the current scope, then restores the previous scope.
     */
    public static void child(Map<String, Object> scopeValues, ScopedRunner runner) throws Exception {
        Map<String, Object> previous = CURRENT.get();
        Map<String, Object> values = new HashMap<>(previous);
        values.putAll(scopeValues);
        CURRENT.set(values);
        try {
            runner.run();
        } finally {
            CURRENT.set(previous);
        }
    }
}
