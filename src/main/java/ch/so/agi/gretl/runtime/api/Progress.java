package ch.so.agi.gretl.runtime.api;

import java.util.OptionalLong;

/** How far one phase of an operation has got. */
public record Progress(String phase, long done, OptionalLong total, String unit) { }
