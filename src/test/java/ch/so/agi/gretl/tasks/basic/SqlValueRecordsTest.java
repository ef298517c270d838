/*
 * Checks how two SQL value records validate their arguments and copy the lists they are given.
 */
package ch.so.agi.gretl.tasks.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlValueRecordsTest {
    @Test void preparedStatementSpecRejectsBlankSqlAndKeepsAnImmutableCopyWithNulls() {
        assertThrows(IllegalArgumentException.class, () -> new PreparedStatementSpec(" ", List.of()));
        List<Object> parameters = new ArrayList<>(Arrays.asList("a", null));
        PreparedStatementSpec spec = new PreparedStatementSpec("select ?, ?", parameters);
        // Clearing the caller's list after construction must not change the spec, and the stored
        // copy keeps its null element.
        parameters.clear();
        assertEquals(Arrays.asList("a", null), spec.parameters());
        assertThrows(UnsupportedOperationException.class, () -> spec.parameters().add("b"));
    }

    @Test void sqlExecutionResultRejectsNegativeCountsAndCopiesUpdateCounts() {
        // A negative value in the first or in the last constructor argument is rejected.
        assertThrows(IllegalArgumentException.class, () -> new SqlExecutionResult(-1, List.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> new SqlExecutionResult(0, List.of(), -1));
        List<Long> counts = new ArrayList<>(List.of(3L));
        SqlExecutionResult result = new SqlExecutionResult(0, counts, 1);
        // Adding to the original list afterwards leaves the result's update counts unchanged.
        counts.add(4L);
        assertEquals(List.of(3L), result.updateCounts());
    }
}
