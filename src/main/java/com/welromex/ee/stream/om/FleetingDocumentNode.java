package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.MultiAccumulatorWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/***
 * Node in the fleeting tree representing a document node. 
 */

public class FleetingDocumentNode extends FleetingParentNode implements TreeInfo  {

    private Configuration config;

    private String systemId;
    private long documentNumber;
    /**
     * Counter for allocateNodeNumber(). Because of the post-increment, the first call returns 1,
     * the next 2, and so on.
     */
    private int lastNodeNumber = 1;
    private HashMap<String, Object> userData;
    private MultiAccumulatorWatch multiAccumulatorWatch;
    private Map<String, String[]> unparsedEntities;

    /**
     * List of comments and PIs appearing before the first element in the file. These
     * are copied when copyInitialCommentsAndProcessingInstructions() is called.
     */

    private List<NodeInfo> initialCommentsAndProcessingInstructions;

    /**
     * By default no whitespace is stripped from any element.
     */
    private SpaceStrippingRule spaceStrippingRule = NoElementsSpaceStrippingRule.getInstance();

    /**
     * Create a document node with a given document number
     */

    public FleetingDocumentNode(long docNr) {
        setNodeKind(Type.DOCUMENT);
        // A document node is its own root, so getRootNode() and getTreeInfo() both return this
        // object.
        root = this;
        // Starts with an empty system ID, so getSystemId() and getBaseURI() return "" rather than
        // null until a value is set.
        setSystemId("");
        documentNumber = docNr;
        // Marked as having children whatever the document actually contains.
        setHasChildren(true);
    }

    @Override
    public NodeInfo getRootNode() {
        return this;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return this;
    }

    /**
     * Allocate a node number
     *
     * @return the allocated node number
     */

    protected int allocateNodeNumber() {
        return lastNodeNumber++;
    }

    /**
     * Return the unique document number of this document
     *
     * @return the document number
     */
    @Override
    public long getDocumentNumber() {
        return documentNumber;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Add an unparsed entity to the document.
     *
     * @param name     The name of the unparsed entity
     * @param systemID The system identifier of the unparsed entity
     * @param publicID The public identifier of the unparsed entity
     */
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        // The map is created on first use. Adding a name a second time replaces the earlier
        // {systemID, publicID} pair.
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<>();
        }
        unparsedEntities.put(name, new String[]{systemID, publicID});
    }


    /**
     * Capture the content of a comment or processing instruction that comes before the first
     * element in the document, for subsequent copying.
     * @param node the comment or processing instruction node
     */
    public void captureInitialCommentOrProcessingInstruction(NodeInfo node) {
        // Created lazily, so a document with no leading comments or PIs allocates no list.
        if (initialCommentsAndProcessingInstructions == null) {
            initialCommentsAndProcessingInstructions = new ArrayList<NodeInfo>(4);
        }
        initialCommentsAndProcessingInstructions.add(node);
    }

    /**
     * Copy any comments or processing instructions that appear before the first element
     * @param out the relevant output Receiver
     * @throws XPathException if any failure occurs writing the comments and PIs to the output
     */
    public void copyInitialCommentsAndProcessingInstructions(Receiver out) throws XPathException {
        if (initialCommentsAndProcessingInstructions != null) {
            for (NodeInfo node : initialCommentsAndProcessingInstructions) {
                // Only comments and processing instructions are expected here. Any other node kind
                // raises IllegalStateException.
                switch (node.getNodeKind()) {
                    case Type.PROCESSING_INSTRUCTION:
                        out.processingInstruction(
                                node.getLocalPart(), node.getUnicodeStringValue(), Loc.NONE, ReceiverOption.NONE);
                        break;
                    case Type.COMMENT:
                        out.comment(node.getUnicodeStringValue(), Loc.NONE, ReceiverOption.NONE);
                        break;
                    default:
                        throw new IllegalStateException();
                }

            }
        }
        // Cleared after copying, so a second call writes nothing. If writing throws, this line is
        // not reached and the list is kept.
        initialCommentsAndProcessingInstructions = null;
    }


    /**
     * Get the element with a given ID.
     *
     * @param id       the required ID value
     * @param getParent whether the parent of the ID node is required
     * @return null - no ids are known
     */
    @Override
    public NodeInfo selectID(String id, boolean getParent) {
        // No ID index is kept, so this always returns null, whatever the value of getParent.
        return null;
    }

    @Override
    public boolean isTyped() {
        return false;
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        // The document is never typed, so atomizing always yields its string value as
        // xs:untypedAtomic.
        return new UntypedAtomicValue(getStringValueCS());
    }

    /**
     * Get the list of unparsed entities defined in this document
     *
     * @return an Iterator, whose items are String objects representing the
     *         names of the unparsed entities. If there are no unparsed entities,
     *         an empty iterator is returned
     */
    @Override
    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            // Returns an empty iterator, never null, when no entities were declared.
            Collection<String> empty = Collections.emptyList();
            return empty.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    
    @Override
    public String[] getUnparsedEntity(String name) {
        // Returns null both when there are no entities and when the name is unknown.
        if (unparsedEntities == null) {
            return null;
        } else {
            return unparsedEntities.get(name);
        }
    }

    /**
     * Set the systemID of the document. 
     */

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public NamePool getNamePool() {
        // Depends on setConfiguration() having been called. Otherwise config is null and this
        // throws NullPointerException.
        return config.getNamePool();
    }

    /**
     * Copying a document node is not supported in streaming mode.
     *
     */
    @Override
    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        // Always throws, so callers must not copy a streamed document node.
        throw new UnsupportedOperationException("copy() is not supported in streaming mode for document nodes");
    }


    /**
     * Get the System ID for the node.
     *
     * @return the System Id of the node
     */
    @Override
    public String getSystemId() {
        return systemId;
    }


    /**
     * Get the base URI for the node, which is the system ID of the document.
     *
     * @return the base URI
     */
    @Override
    public String getBaseURI() {
        // The base URI is always the same as the system ID.
        return systemId;
    }

    public void setMultiAccumulatorWatch(MultiAccumulatorWatch multiWatch) {
        this.multiAccumulatorWatch = multiWatch;
    }

    public MultiAccumulatorWatch getMultiAccumulatorWatch() {
        return multiAccumulatorWatch;
    }

    @Override
    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    @Override
    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    @Override
    public void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<String, Object>(4);
        }
        // Setting a null value removes the key. The map is created even when the call only
        // removes.
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }

    }

    @Override
    public Object getUserData(String key) {
        if (userData == null) {
            return null;
        }
        return userData.get(key);
    }

}
