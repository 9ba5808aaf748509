/*
 * Maps each parser option to the integer code that CruxFitParser passes to its native decoder, and
 * looks options up by that code.
 */
package com.ralrevio.crux.fit;

/**
 * Various CruxFitParser options.
 * <p>
 * Maps onto the underlying DLL options.
 */
public enum CruxFitParserOptions {

    DEFAULT(0), // Default behaviour

    SKIP_HEADER(2);

    /**
     * Cached once so fromCode scans one shared array instead of copying values() on every lookup.
     */
    public final static CruxFitParserOptions[] VALUES = CruxFitParserOptions.values();

    private final int code;

    CruxFitParserOptions(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Falls back to defaultValue for an unknown code, e.g. fromCode(1, DEFAULT) gives DEFAULT.
     */
    public static CruxFitParserOptions fromCode(int code, CruxFitParserOptions defaultValue) {
        final CruxFitParserOptions option = fromCode(code);
        return option != null ? option : defaultValue;
    }

    /**
     * Linear scan that returns null when no option has the code.
     */
    public static CruxFitParserOptions fromCode(int code) {
        for (CruxFitParserOptions option : VALUES) {
            if (option.getCode() == code) {
                return option;
            }
        }
        return null;
    }

}
