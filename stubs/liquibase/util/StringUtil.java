// Stand-in for Liquibase's StringUtil, written from this project's calls.
package liquibase.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtil {

    /**
     * Joins the formatted elements with the delimiter, in the collection's order.
     */
    public static String join(Collection<?> collection, String delimiter, ToStringFormatter formatter) {
        return collection.stream().map(formatter::toString).collect(Collectors.joining(delimiter));
    }

    public static class ToStringFormatter {
        public String toString(Object obj) {
            return String.valueOf(obj);
        }
    }
}
