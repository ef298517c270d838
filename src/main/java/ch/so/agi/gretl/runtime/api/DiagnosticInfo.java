package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;

/** A stable failure code with optional field, hint, details and cause. */
public record DiagnosticInfo(String code, Optional<String> field, Optional<String> hint,
        List<String> details, Optional<String> cause) { }
