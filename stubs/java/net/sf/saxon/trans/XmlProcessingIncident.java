// Stand-in for the engine class XmlProcessingIncident: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

public class XmlProcessingIncident implements XmlProcessingError {

    private final String message;
    private final String errorCode;
    private final Location location;
    private boolean warning;

    public XmlProcessingIncident(String message, String errorCode, Location location) {
        this.message = message;
        this.errorCode = errorCode;
        this.location = location;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isWarning() {
        return warning;
    }

    public XmlProcessingIncident asWarning() {
        XmlProcessingIncident incident = new XmlProcessingIncident(message, errorCode, location);
        incident.warning = true;
        return incident;
    }
}
