package com.valtano.util;

import java.io.IOException;

public class CodedIOException extends IOException {

    public static final int UNKNOWN = 0;
    public static final int REASON_CODE_ONE = 1;
    public static final int UNSUPPORTED_ENCODING = 2;
    public static final int REASON_CODE_THREE = 3;

    protected int reasonCode;
    protected String reason;

    public CodedIOException() {
        super();
    }

    public CodedIOException(final int reasonCode) {
        super();
        this.setReasonCode(reasonCode);
    }

    public CodedIOException(final int reasonCode, final String s) {
        super(s);
        this.reason = s;
        this.setReasonCode(reasonCode);
    }

    public CodedIOException(final String s) {
        super(s);
        this.reason = s;
        this.setReasonCode(CodedIOException.UNKNOWN);
    }

    /**
     * Returns the reasonCode.
     *
     * @return int
     */
    public int getReasonCode() {
        return this.reasonCode;
    }

    /**
     * Sets the reasonCode.
     *
     * @param reasonCode
     *            The reasonCode to set
     */
    public void setReasonCode(final int reasonCode) {
        this.reasonCode = reasonCode;
    }

    /**
     * Returns the reason.
     *
     * @return String
     */
    public String getReason() {
        return this.reason;
    }

    /**
     * Sets the reason.
     *
     * @param reason
     *            The reason to set
     */
    public void setReason(final String reason) {
        this.reason = reason;
    }

}
