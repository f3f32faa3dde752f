// Stand-in for the engine class JSONEmitter: only what this project calls.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;

public class JSONEmitter {

    private final PipelineConfiguration pipe;
    private final Writer writer;
    private final Properties outputProperties;
    private boolean first = true;
    private boolean afterKey = false;

    /**
     * The pipeline and output properties are stored but never read, so settings such as
     * indentation have no effect here.
     */
    public JSONEmitter(PipelineConfiguration pipe, Writer writer, Properties outputProperties) {
        this.pipe = pipe;
        this.writer = writer;
        this.outputProperties = outputProperties;
    }

    public void writeKey(UnicodeString key) throws XPathException {
        separate();
        writeString(key.toString());
        write(":");
        afterKey = true;
    }

    /**
     * Numbers are written as their XPath string values, so NaN or INF come out as bare words,
     * whereas Saxon's JSON serializer rejects them.
     */
    public void writeAtomicValue(AtomicValue item) throws XPathException {
        separate();
        if (item instanceof NumericValue || item instanceof BooleanValue) {
            write(item.getStringValue());
        } else {
            writeString(item.getStringValue());
        }
    }

    /**
     * The oneLine flag is ignored, since this stub never indents.
     */
    public void startArray(boolean oneLine) throws XPathException {
        separate();
        write("[");
        first = true;
    }

    public void endArray() throws XPathException {
        write("]");
        first = false;
    }

    public void startMap(boolean oneLine) throws XPathException {
        separate();
        write("{");
        first = true;
    }

    public void endMap() throws XPathException {
        write("}");
        first = false;
    }

    public void close() throws XPathException {
        try {
            writer.close();
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    private void separate() throws XPathException {
        if (afterKey) {
            afterKey = false;
        } else if (!first) {
            write(",");
        }
        first = false;
    }

    private void writeString(String value) throws XPathException {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        write(sb.append('"').toString());
    }

    private void write(String text) throws XPathException {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
