package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class represents an XDM document built as an index over a DOM document, holding
 * node information in parallel arrays indexed by node number.
 */

public final class DominoTree extends GenericTreeInfo implements NodeVectorTree {

    // Node flags

    public final static int HAS_PARENT_POINTER = 1 << 24;
    /**
     * Flag bits start at bit 24 of a nameCode entry, so they never overlap the 20-bit fingerprint
     * that getFingerprint masks with 0xfffff.
     */
    public final static int HAS_ATTRIBUTES = 1 << 25;
    public final static int HAS_NAMESPACES = 1 << 26;
    public final static int HAS_CONTINUATION = 1 << 27;

    /**
     * Count of slots in use; the parallel arrays may be longer, and slot numberOfNodes is where
     * the next node goes.
     */
    protected int numberOfNodes = 0;

    public byte[] nodeKind;
    protected short[] depth;
    /**
     * A value greater than the node's own number is its next sibling. A smaller value leads back
     * toward the parent. The iterators and getParentNodeNr tell the two apart by this comparison
     * alone.
     */
    protected int[] next;
    protected int[] nameCode;  // only low-order 20 bits used; others reserved for flags
    /**
     * Built lazily by makePriorIndex; it stays null until a preceding-sibling iterator asks for
     * it.
     */
    protected int[] prior = null;
    protected Node[] domNodes;
    private NamespaceMap[] namespaces;
    /**
     * Consulted only for nodes whose nameCode has HAS_PARENT_POINTER set.
     */
    private final IntToIntHashMap extraParentPointers = new IntToIntHashMap();
    private IntHashMap<List<NodeInfo>> elementsByFingerprint;
    private HashMap<String, String[]> unparsedEntities; // map from name to {systemId, publicId}
    private HashMap<String, Integer> idTable;  // map from ID to node number

    /**
     * Create a DominoTree
     *
     * @param config     the Saxon configuration
     */

    DominoTree(Configuration config) {
        super(config);
        // Starting capacity; ensureNodeCapacity grows all arrays together.
        int nodes = 100;
        nodeKind = new byte[nodes];
        depth = new short[nodes];
        next = new int[nodes];
        nameCode = new int[nodes];
        namespaces = new NamespaceMap[nodes];
        domNodes = new Node[nodes];
        setConfiguration(config);
    }

    public static DominoTree makeTree(Document doc, Configuration config, String systemId) throws XPathException {
        if (!config.isLicensedFeature(4) &&
                !config.isLicensedFeature(2)) {
            throw new XPathException("Use of Domino Tree model requires a Saxon-EE license");
        }
        DominoTree tree;
        // Locking the DOM document means two trees built over the same document are built one
        // after the other.
        synchronized (doc) {
            Erector erector = new Erector(doc, systemId, config);
            tree = erector.erect();
        }
        return tree;
    }

    /**
     * Ensure capacity for a new node
     * @param kind: the kind of node to be added. For node kind 11 the arrays are grown
     *               by exactly one entry, otherwise their size is doubled
     */
    private void ensureNodeCapacity(short kind) {
        // Grows only when every slot is used. With 100 slots and 100 nodes, a new node of kind 11
        // gives 101 slots; any other kind gives 200.
        if (nodeKind.length < numberOfNodes + 1) {
            int k = kind == 11 ? numberOfNodes + 1 : numberOfNodes * 2;
            nodeKind = Arrays.copyOf(nodeKind, k);
            next = Arrays.copyOf(next, k);
            depth = Arrays.copyOf(depth, k);
            nameCode = Arrays.copyOf(nameCode, k);
            domNodes = Arrays.copyOf(domNodes, k);
            namespaces = Arrays.copyOf(namespaces, k);
        }
    }


    /**
     * Create a new node and add it to the tree
     *
     * @param nodeKind the kind of node
     * @param depth    the depth in the tree
     * @param nameCode the name code (nameCode & 0xfffff contains a fingerprint),
     *                 plus flags (nameCode & 1<<24 indicates that a parentIndex entry is present)
     * @param domNode  the corresponding DOM node
     * @return the node number
     */

    int addNode(short nodeKind, int depth, int nameCode, Node domNode) {
        // Capacity must be ensured before any array is written at index numberOfNodes.
        ensureNodeCapacity(nodeKind);
        this.nodeKind[numberOfNodes] = (byte) nodeKind;
        this.depth[numberOfNodes] = (short) depth;
        domNodes[numberOfNodes] = domNode;
        this.nameCode[numberOfNodes] = nameCode;
        // Starts as -1 until the builder stores the real sibling or parent link.
        this.next[numberOfNodes] = -1;
        // The document number is allocated once, when the first node is added.
        if (numberOfNodes == 0) {
            setDocumentNumber(getConfiguration().getDocumentNumberAllocator().allocateDocumentNumber());
        }
        // Returns the new node's number, then advances the count.
        return numberOfNodes++;
    }

    /**
     * Say whether the document contains nodes with type annotations
     *
     * @return true if there are nodes whose type annotation is anything other than UNTYPED or UNTYPED_ATOMIC
     */

    @Override
    public boolean isTyped() {
        return false;
    }

    public void setCurrentNode(Node node) {
        // Replaces the DOM node of the most recently added node, so at least one node must exist.
        domNodes[numberOfNodes - 1] = node;
    }

    public Node getDomNode(int nodeNr) {
        return domNodes[nodeNr];
    }


    /**
     * Add a parent pointer: this is added for a node that has a parent other than the
     * preceding node, or for a node that is potentially shared by multiple parents.
     *
     * @param node   the node that needs a parent pointer
     * @param parent the node number of the parent node
     */

    void addParentPointer(int node, int parent) {
        extraParentPointers.put(node, parent);
    }

    /**
     * Condense the storage if it is not fully used
     */

    void condense() {
        // Shrinks when under a third of the slots are used, or when more than 20000 are spare. For
        // example, 100 nodes in 400 slots shrink to 100. 50000 nodes in 75000 slots also shrink,
        // because 25000 slots are spare.
        if (numberOfNodes * 3 < nodeKind.length || nodeKind.length - numberOfNodes > 20000) {
            nodeKind = Arrays.copyOf(nodeKind, numberOfNodes);
            next = Arrays.copyOf(next, numberOfNodes);
            depth = Arrays.copyOf(depth, numberOfNodes);
            nameCode = Arrays.copyOf(nameCode, numberOfNodes);
            domNodes = Arrays.copyOf(domNodes, numberOfNodes);
        }
    }

    /**
     * Add an unparsed entity URI to the document. (This will be called during the tree-building
     * phase, if any unparsed entities are present)
     *
     * @param name     the name of the entity
     * @param systemId the entity's system ID (URI)
     * @param publicId the entity's public ID: may be null
     */

    void addUnparsedEntity(String name, String systemId, String publicId) {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<>(4);
        }
        // A second entity with the same name replaces the first. This is unlike registerID, which
        // keeps the first.
        unparsedEntities.put(name, new String[]{systemId, publicId});
    }

    /**
     * Get the list of unparsed entities defined in this document
     *
     * @return an Iterator, whose items are of type String, containing the names of all
     *         unparsed entities defined in this document. If there are no unparsed entities,
     *         return an empty iterator.
     */
    @Override
    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            List<String> e = Collections.emptyList();
            return e.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    /**
     * Get the unparsed entity with a given name
     *
     * @param name the name of the entity
     * @return if the entity exists, return an array of two Strings, the first holding the system ID
     *         of the entity, the second holding the public ID if there is one, or null
     *         if not. If the entity does not exist, return null.
     */

    @Override
    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    public SchemaType getSchemaType(int nodeNr) {
        return Untyped.INSTANCE;
    }

    /**
     * Get the node kind
     *
     * @param nodeNr the internal node number
     * @return the kind of node, for example Type.ELEMENT or Type.ATTRIBUTE
     */

    @Override
    public int getNodeKind(int nodeNr) {
        return nodeKind[nodeNr];
    }

    @Override
    public int getFingerprint(int nodeNr) {
        int fp = nameCode[nodeNr] & 0xfffff;
        return fp == Erector.NO_NAME ? -1 : fp;
    }

    /**
     * Ensure that the index of preceding siblings has been built
     */

    void ensurePriorIndex() {
        // The check is not synchronized, so two threads may each build the index. Each builds a
        // complete array before assigning it.
        if (prior == null) {
            makePriorIndex();
        }
    }

    /**
     * Construct an index of the preceding-sibling axis
     */

    private synchronized void makePriorIndex() {
        int[] p = new int[numberOfNodes];
        Arrays.fill(p, 0, numberOfNodes, -1);
        // Only forward next pointers are sibling links. If next[3] is 7, then prior[7] is 3. First
        // children, and nodes reached by no forward pointer, keep -1.
        for (int i = 0; i < numberOfNodes; i++) {
            int nextNode = next[i];
            if (nextNode > i) {
                p[nextNode] = i;
            }
        }
        prior = p;
    }

    /**
     * Determine the number of the parent of a given element-, text-, comment-, or processing-instruction
     * node.
     *
     * @param nodeNr the number of the node
     * @return the number of the parent node, if there is one. Return -1 if there is no parent.
     */

    int getParentNodeNr(int nodeNr) {
        // Depth 0 marks a root, which has no parent.
        if (depth[nodeNr] == 0) {
            return -1;
        }
        // Follow the sibling chain forward until a pointer goes backward; that target is the
        // parent. For children 2, 5 and 9 of node 1, with next[2]=5, next[5]=9 and next[9]=1, the
        // parent of 2 is 1. A node on the chain that carries HAS_PARENT_POINTER ends the walk with
        // its stored parent.
        int p = next[nodeNr];
        while (p >= nodeNr) {
            if ((nameCode[p] & HAS_PARENT_POINTER) != 0) {
                return extraParentPointers.get(p);
            }
            p = next[p];
        }
        return p;
    }

    /**
     * Set the namespace map associated with an element node
     *
     * @param element     The element node
     * @param namespaceMap The associated namespace map
     */

    void setNamespaceMap(int element, NamespaceMap namespaceMap) {
        namespaces[element] = namespaceMap;
    }

    /**
     * Get the namespace map associated with an element node
     *
     * @param nodeNr The element node
     * @return the associated namespace map, or null if none has been set
     */

    NamespaceMap getNamespaceMap(int nodeNr) {
        return namespaces[nodeNr];
    }

    /**
     * Get the node with a given node number
     *
     * @param nr the node number
     * @return the node with the given number. This will always be an instance of
     *         {@link DominoNode}, which implements the {@link net.sf.saxon.om.NodeInfo}
     *         interface.
     */

    @Override
    public final DominoNode getNode(int nr) {
        return new DominoNode(this, nr);
    }

    /**
     * Get the root node.
     * This is the node whose parent is null.
     */

    @Override
    public DominoNode getRootNode() {
        // The root object is cached only when node 0 is a document node; otherwise each call
        // creates a new node object.
        if (getNodeKind(0) == Type.DOCUMENT) {
            if (root != null) {
                return (DominoNode) root;
            } else {
                root = new DominoNode(this, 0);
                return (DominoNode) root;
            }
        } else {
            return getNode(0);
        }
    }

    /**
     * Register the node carrying a given ID value. If the ID is already registered,
     * the first registration is kept.
     *
     * @param nodeNr The node number of the node in question
     * @param id     The ID value
     */

    void registerID(int nodeNr, String id) {
        if (idTable == null) {
            idTable = new HashMap<>(256);
        }
        // Keeps the first node registered for a given ID.
        idTable.putIfAbsent(id, nodeNr);
    }

    /**
     * Get the element with a given ID.
     *
     * @param id        the required ID value
     * @param getParent set to true if the required node is the parent of the node with the given ID,
     *                  set to false if the required node is the actual node with this ID.
     * @return the element with a given ID, if there is one, or null otherwise.
     */

    @Override
    public DominoNode selectID(String id, boolean getParent) {
        if (idTable == null) {
            return null;
        }
        // -1 stands for an unregistered ID.
        Integer nodeNr = idTable.getOrDefault(id, -1);
        if (nodeNr >= 0) {
            DominoNode node = getNode(nodeNr);
            if (getParent) {
                node = node.getParent();
            }
            return node;
        } else {
            return null;
        }
    }

    /**
     * Get the name pool for the tree
     *
     * @return the name pool
     */
    @Override
    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the number of nodes in the tree
     *
     * @return the number of nodes
     */

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    /**
     * Get an iterator over all the element nodes with a given fingerprint.
     * The lists are cached; the current implementation returns the nodes in document order.
     *
     * @param fingerprint the fingerprint of the required nodes
     * @return an iterator over all the elements with the given fingerprint
     */

    public synchronized SequenceIterator getAllElements(int fingerprint) {
        if (elementsByFingerprint == null) {
            elementsByFingerprint = new IntHashMap<>(20);
        }
        List<NodeInfo> list = elementsByFingerprint.get(fingerprint);
        if (list == null) {
            list = makeElementList(fingerprint);
            elementsByFingerprint.put(fingerprint, list);
        }
        // The cached list is shared by every later call for this fingerprint.
        return new ListIterator.Of<>(list);
    }

    private List<NodeInfo> makeElementList(int fingerprint) {
        // Initial capacity is a twentieth of the node count, clamped to 20..100. For example, 1000
        // nodes give 50, and 100000 nodes give 100.
        int size = getNumberOfNodes() / 20;
        if (size > 100) size = 100;
        if (size < 20) size = 20;
        ArrayList<NodeInfo> list = new ArrayList<>(size);
        try {
            // Starts after node 0 and stops at the next node of depth 0. Unused slots past
            // numberOfNodes hold depth 0, so the scan also stops there. When the arrays are
            // exactly full, the index overflow caught below ends it instead.
            for (int i = 1; depth[i] != 0; i++) {
                if (nodeKind[i] == Type.ELEMENT) {
                    if (getFingerprint(i) == fingerprint) {
                        list.add(getNode(i));
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // the scan ran past the end of the node arrays
            return list;
        }
        // The list is cached, so spare capacity is released.
        list.trimToSize();
        return list;
    }

    /**
     * Get the array of node kind bytes. This is returned greedily, it's up to the caller not to be greedy :-)
     *
     * @return the actual byte array used internally to hold the node kinds. Do not change this!
     */
    @Override
    public byte[] getNodeKindArray() {
        // The array may be longer than getNumberOfNodes(); entries beyond that count are unused.
        return nodeKind;
    }

    /**
     * Get the array of name codes. This is returned greedily, it's up to the caller not be greedy :-)
     *
     * @return the actual integer array used internally to hold the node name-codes. Do not change this!
     */
    @Override
    public int[] getNameCodeArray() {
        return nameCode;
    }


}
