// Stand-in for Liquibase's TableOutput, written from this project's calls: a plain fixed-width text table.
package liquibase.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import liquibase.exception.LiquibaseException;

public class TableOutput {

    /**
     * Writes each row with every cell padded to its column's width, a rule under the first row
     * when ruleUnderHeader is set, and flushes the writer.
     */
    public static void formatOutput(List<List<String>> rows, List<Integer> widths, boolean ruleUnderHeader,
                                    Writer writer) throws LiquibaseException {
        try {
            for (int r = 0; r < rows.size(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < widths.size(); c++) {
                    cells.add(String.format("%-" + widths.get(c) + "s", rows.get(r).get(c)));
                }
                writer.write("| " + String.join(" | ", cells) + " |" + System.lineSeparator());
                if (r == 0 && ruleUnderHeader) {
                    List<String> rules = new ArrayList<>();
                    for (Integer width : widths) {
                        rules.add("-".repeat(width));
                    }
                    writer.write("+-" + String.join("-+-", rules) + "-+" + System.lineSeparator());
                }
            }
            writer.flush();
        } catch (IOException e) {
            throw new LiquibaseException(e);
        }
    }
}
