/*
 * Holds one SQL text with its bind parameters. Blank SQL is rejected, and the parameters are
 * copied into an unmodifiable list, so later changes to the caller's list do not reach the spec.
 */
package ch.so.agi.gretl.tasks.basic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One SQL statement with its bind parameters. */
public record PreparedStatementSpec(String sql, List<Object> parameters) {
    public PreparedStatementSpec(String sql, List<Object> parameters) {
        if (sql == null || sql.isBlank()) {
            throw new IllegalArgumentException("sql must not be blank");
        }
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
        this.sql = sql;
    }
}
