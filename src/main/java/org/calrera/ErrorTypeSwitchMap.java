/*
 * Fills a single table from RetrieverException.ErrorType ordinals to case numbers when the class
 * initializes, sized by values().length, and unlisted constants read 0. Its numbering is
 * UNREACHABLE_OR_TIMEOUT 1, NO_RESULT 2, GET_PAGE_ERROR 3 and MALFORMED_PAGE 4, which differs from
 * the ErrorType table in EnumSwitchMaps.
 */
package org.calrera;

/**
 * Ordinal lookup table used by switch statements over RetrieverException.ErrorType.
 */
class ErrorTypeSwitchMap {

    static final int[] $SwitchMap$org$calrera$RetrieverException$ErrorType = new int[RetrieverException.ErrorType.values().length];

    static {
        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.NO_RESULT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.GET_PAGE_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.MALFORMED_PAGE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }

}
