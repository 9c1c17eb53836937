/*
 * Value holder for one XML error. Line and column stay 0 until set, so an error without a position
 * prints as L:0, C:0 in toString. equals and hashCode compare all four fields, so the same code
 * and message at different positions count as different errors, for example in a set.
 */
package com.ixlevik.xml;

import java.io.Serializable;
import java.util.Objects;

/**
 * An XML error: a code, a message and, for parse errors, the line and column it was found at.
 */
public class XMLError implements Serializable {
    private static final long serialVersionUID = -3120512664311460823L;

    private String code;
    private String message;
    private int lineNumber;
    private int columnNumber;

    public XMLError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    /**
     * Objects.equals makes null code or message compare safely. instanceof rather than a class
     * check lets subclass instances compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof XMLError))
            return false;
        XMLError other = (XMLError)obj;
        return lineNumber == other.lineNumber && columnNumber == other.columnNumber
                && Objects.equals(code, other.code) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals. Line and column are mutable, so changing them after
        // an error is put in a hash set changes its hash.
        return Objects.hash(code, message, lineNumber, columnNumber);
    }

    @Override
    public String toString() {
        return code + ": " + message + " [L:" + lineNumber + ", C:" + columnNumber + "]";
    }
}
