// Stand-in for the engine class CheckSumFilter: only what this project calls.
package net.sf.saxon.event;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.CRC32;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class CheckSumFilter extends ProxyReceiver {

    private final CRC32 checksum = new CRC32();
    private final MessageDigest digest;
    private boolean checkExistingChecksum;
    private boolean checksumFound;
    private boolean checksumCorrect;

    public CheckSumFilter(Receiver next) {
        super(next);
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setCheckExistingChecksum(boolean check) {
        checkExistingChecksum = check;
    }

    private void update(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        checksum.update(bytes);
        digest.update(bytes);
    }

    private static String clark(NodeName name) {
        return "{" + name.getNamespaceUri() + "}" + name.getLocalPart();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        update("<" + clark(elemName));
        for (AttributeInfo att : attributes) {
            update(" " + clark(att.getNodeName()) + "=" + att.getValue());
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        update(">");
        super.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        String text = chars.toString().trim();
        if (!text.isEmpty()) {
            update(text);
        }
        super.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        if (checkExistingChecksum && name.equals("Σ")) {
            checksumFound = true;
            checksumCorrect = data.toString().trim().equals(Integer.toHexString(getChecksum()));
        } else if (checkExistingChecksum && name.equals("Σ2")) {
            checksumCorrect = checksumCorrect && data.toString().trim().equals(getDigest());
        }
        super.processingInstruction(name, data, location, properties);
    }

    public int getChecksum() {
        return (int) checksum.getValue();
    }

    public String getDigest() {
        try {
            return HexFormat.of().formatHex(((MessageDigest) digest.clone()).digest());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isChecksumFound() {
        return checksumFound;
    }

    public boolean isChecksumCorrect() {
        return checksumCorrect;
    }
}
