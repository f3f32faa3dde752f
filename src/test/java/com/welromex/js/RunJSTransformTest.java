/*
 * Runs the same small XSLT transformation through three JavaScript-hosted programs and checks that
 * each returns the same text. One program loads its scripts from the src/js folder and two load
 * release builds from the base folder. Before each test, the stylesheet and the source are written
 * into a temporary directory.
 */
package com.welromex.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunJSTransformTest {

    /** The script stand-ins, laid out as the two later programs load them from their base folder. */
    private static final String BASE = Paths.get("stubs/js").toAbsolutePath().toString();

    @TempDir
    Path dir;

    /** The engine and driver are shared by the JVM: each test makes its program load its own scripts. */
    @BeforeEach
    void unloadScripts() throws IOException {
        RunJSTransform.invocable = null;
        // The stylesheet turns the greeting's to attribute into a p element; omitting the XML
        // declaration keeps the output comparable as plain text.
        Files.writeString(dir.resolve("style.xsl"),
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output omit-xml-declaration='yes'/>"
                + "<xsl:template match='/greeting'><p>Hello, <xsl:value-of select='@to'/>!</p></xsl:template>"
                + "</xsl:stylesheet>");
        Files.writeString(dir.resolve("source.xml"), "<greeting to='world'/>");
    }

    /**
     * Both file names are set before run, and the source is resolved in the temporary directory,
     * so a name that was never written there refers to a missing file.
     */
    private XdmValue run(RunJSTransform program, String source) throws SaxonApiException {
        program.setStylesheetFileName(dir.resolve("style.xsl").toString());
        program.setSourceFileName(dir.resolve(source).toString());
        return program.run();
    }

    private static String text(XdmValue value) {
        StringBuilder sb = new StringBuilder();
        // The string values of the items are concatenated, so the result reads the same whether it
        // comes back as nodes or as one string.
        for (XdmItem item : value) {
            sb.append(item.getStringValue());
        }
        return sb.toString();
    }

    @Test
    void sourcesBuildReturnsTheResultThroughTheDriver() throws Exception {
        assertEquals("<p>Hello, world!</p>", text(run(new RunJSTransform(BASE + "/src/js"), "source.xml")));
    }

    @Test
    void nashornReleaseBuildReturnsTheResultAsAString() throws Exception {
        assertEquals("<p>Hello, world!</p>", text(run(new RunJS2Transform(BASE), "source.xml")));
    }

    @Test
    void nodeReleaseBuildReturnsTheResultAsAString() throws Exception {
        assertEquals("<p>Hello, world!</p>", text(run(new RunNodeJSTransform(BASE), "source.xml")));
    }

    @Test
    void missingSourceFileFails() throws Exception {
        RunJSTransform program = new RunJSTransform(BASE + "/src/js");
        // A source path that was never written makes run fail with SaxonApiException.
        assertThrows(SaxonApiException.class, () -> run(program, "missing.xml"));
    }
}
