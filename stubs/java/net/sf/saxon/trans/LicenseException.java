// Stand-in for the engine class LicenseException: only what this project calls.
package net.sf.saxon.trans;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    private int reason;

    public LicenseException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
