// Stand-in for the engine class UnicodeWriterResult: only what this project calls.
package net.sf.saxon.serialize;

import javax.xml.transform.Result;

import net.sf.saxon.str.UnicodeBuilder;

public class UnicodeWriterResult implements Result {

    private final UnicodeBuilder builder;
    private String systemId;

    public UnicodeWriterResult(UnicodeBuilder builder, String systemId) {
        this.builder = builder;
        this.systemId = systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }
}
