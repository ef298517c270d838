package ch.so.agi.gretl.tasks.basic;

import java.util.List;

/** Stores the reported values of one executed statement. */
public record SqlExecutionResult(int index, List<Long> updateCounts, int resultSetCount) {
    /** Creates a value whose values have been checked. */
    public SqlExecutionResult {
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative");
        }
        // List.copyOf rejects a null list and null counts, and the copy is immutable.
        updateCounts = List.copyOf(updateCounts);
        if (resultSetCount < 0) {
            throw new IllegalArgumentException("resultSetCount must not be negative");
        }
    }
}
