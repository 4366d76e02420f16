/*
 * Checked exception that carries an ErrorType category, read with getErrorType. toString prints
 * the category name, for example "RetrieverException : NO_RESULT".
 */
package org.calrera;

public final class RetrieverException extends Exception {

    private ErrorType errorType = ErrorType.GENERIC;

    /**
     * Passing null makes toString throw NullPointerException.
     */
    RetrieverException(ErrorType errorType) {
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "RetrieverException : " + errorType.name();
    }

    enum ErrorType {
        GENERIC,
        UNREACHABLE_OR_TIMEOUT,
        GET_PAGE_ERROR,
        PAGE_NOT_PARSED,
        MALFORMED_PAGE,
        NO_RESULT,
        INTERNAL_SITE_FAILURE
    }
}
