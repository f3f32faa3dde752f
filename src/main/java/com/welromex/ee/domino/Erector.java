package com.welromex.ee.domino;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.Type;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Builds a {@link DominoTree} over a DOM document. One walk in document order numbers the nodes and records
 * for each its kind, depth, name code and DOM node; the next pointers link each node to its following sibling,
 * or the last child back to its parent. Namespaces, IDs and unparsed entities are recorded on the way, and a
 * final node of kind 11 at depth 0 closes the tree.
 */

class Erector {

    /**
     * Name code of an unnamed node: all 20 fingerprint bits set, which getFingerprint reports as -1.
     */
    static final int NO_NAME = 0xfffff;

    private final Document doc;
    private final String systemId;
    private final Configuration config;
    private DominoTree tree;
    private NamePool pool;

    /**
     * Create an Erector for a DOM document
     *
     * @param doc      the DOM document
     * @param systemId the system ID (base URI) of the document
     * @param config   the configuration
     */

    Erector(Document doc, String systemId, Configuration config) {
        this.doc = doc;
        this.systemId = systemId;
        this.config = config;
    }

    /**
     * Build the tree
     *
     * @return the tree, indexing every node of the DOM document
     */

    DominoTree erect() {
        tree = new DominoTree(config);
        tree.setSystemId(systemId);
        pool = config.getNamePool();
        tree.addNode(Type.DOCUMENT, 0, NO_NAME, doc);
        int last = addChildren(doc, 0, 1, NamespaceMap.emptyMap(), -1);
        if (last >= 0) {
            tree.next[last] = 0;
        }
        DocumentType doctype = doc.getDoctype();
        if (doctype != null) {
            NamedNodeMap entities = doctype.getEntities();
            for (int i = 0; i < entities.getLength(); i++) {
                Entity entity = (Entity) entities.item(i);
                if (entity.getNotationName() != null) {
                    tree.addUnparsedEntity(entity.getNodeName(), entity.getSystemId(), entity.getPublicId());
                }
            }
        }
        // the stopper: scans in document order end at depth 0
        tree.addNode((short) 11, 0, NO_NAME, null);
        tree.condense();
        return tree;
    }

    /**
     * Add the children of a DOM node (the content of an entity reference counting as children of its parent)
     *
     * @return the number of the last child added, or prev if none was added
     */

    private int addChildren(Node container, int parentNr, int depth, NamespaceMap inherited, int prev) {
        for (Node child = container.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    prev = addElement((Element) child, parentNr, depth, inherited, prev);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // a run of adjacent text and CDATA nodes is one text node, held by its first DOM node
                    if (!isText(child.getPreviousSibling()) && !isEmptyRun(child)) {
                        int flag = isText(child.getNextSibling()) ? DominoTree.HAS_CONTINUATION : 0;
                        prev = add(Type.TEXT, depth, NO_NAME | flag, child, parentNr, prev);
                    }
                    break;
                case Node.COMMENT_NODE:
                    prev = add(Type.COMMENT, depth, NO_NAME, child, parentNr, prev);
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    String target = ((ProcessingInstruction) child).getTarget();
                    prev = add(Type.PROCESSING_INSTRUCTION, depth, pool.allocateFingerprint(NamespaceUri.NULL, target),
                            child, parentNr, prev);
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    prev = addChildren(child, parentNr, depth, inherited, prev);
                    break;
                default:
                    // document type declarations hold no XDM nodes
                    break;
            }
        }
        return prev;
    }

    private int add(short kind, int depth, int nameCode, Node node, int parentNr, int prev) {
        if (prev < 0) {
            // a first child: its parent is the node just before it
            return tree.addNode(kind, depth, nameCode, node);
        }
        int nr = tree.addNode(kind, depth, nameCode | DominoTree.HAS_PARENT_POINTER, node);
        tree.next[prev] = nr;
        tree.addParentPointer(nr, parentNr);
        return nr;
    }

    private int addElement(Element element, int parentNr, int depth, NamespaceMap inherited, int prev) {
        int fp = pool.allocateFingerprint(NamespaceUri.of(element.getNamespaceURI()), localName(element));
        int nr = add(Type.ELEMENT, depth, fp, element, parentNr, prev);
        NamespaceMap map = bind(inherited, element.getPrefix(), element.getNamespaceURI());
        NamedNodeMap atts = element.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr att = (Attr) atts.item(i);
            String name = att.getName();
            if (name.equals("xmlns")) {
                map = bind(map, "", att.getValue());
            } else if (name.startsWith("xmlns:")) {
                map = bind(map, name.substring(6), att.getValue());
            } else {
                tree.nameCode[nr] |= DominoTree.HAS_ATTRIBUTES;
                if (att.getPrefix() != null) {
                    map = bind(map, att.getPrefix(), att.getNamespaceURI());
                }
                boolean xmlId = NamespaceUri.XML.toString().equals(att.getNamespaceURI()) && "id".equals(localName(att));
                if (xmlId || att.isId()) {
                    tree.registerID(nr, att.getValue().trim());
                }
            }
        }
        if (map != inherited) {
            tree.nameCode[nr] |= DominoTree.HAS_NAMESPACES;
        }
        tree.setNamespaceMap(nr, map);
        int last = addChildren(element, nr, depth + 1, map, -1);
        if (last >= 0) {
            tree.next[last] = nr;
        }
        return nr;
    }

    /**
     * Bind a prefix in a namespace map, returning the same map when the binding is already in force
     */

    private static NamespaceMap bind(NamespaceMap map, String prefix, String uri) {
        String p = prefix == null ? "" : prefix;
        NamespaceUri u = NamespaceUri.of(uri);
        NamespaceUri old = map.getNamespaceUri(p);
        if (u.isEmpty()) {
            return old == null ? map : map.remove(p);
        }
        return p.equals("xml") || u.equals(old) ? map : map.put(p, u);
    }

    private static String localName(Node node) {
        // getLocalName is null for nodes made by DOM Level 1 methods
        String local = node.getLocalName();
        if (local == null) {
            String name = node.getNodeName();
            local = name.substring(name.indexOf(':') + 1);
        }
        return local;
    }

    private static boolean isText(Node node) {
        return node != null &&
                (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
    }

    private static boolean isEmptyRun(Node node) {
        for (Node n = node; isText(n); n = n.getNextSibling()) {
            if (!n.getNodeValue().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
