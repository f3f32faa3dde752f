package com.welromex.ee.update;

import com.welromex.ee.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.z.IntHashMap;

/**
 * A pending update list contains a collection of update actions that are to be subsequently applied.
 * The pending update list goes through three stages: first, update instructions are evaluated and
 * as each update instruction is evaluated a corresponding update action is added to the pending update list.
 * Second, the update actions are checked for consistency. Finally, the update actions are executed to
 * carry out the updates that have been requested.
 */
public class PendingUpdateListImpl implements PendingUpdateList {
    /**
     * Map (keyed by phase number) of the pending actions for each phase of execution
     */
    private final IntHashMap<List<PendingUpdateAction>> lists = new IntHashMap<>(7);
    /**
     * Set of the trees that are affected by this pending update list
     */
    private final Set<MutableNodeInfo> affectedTrees = new HashSet<>();
    /**
     * Set of all nodes that have been renamed by the pending updates
     */
    private final Set<NodeInfo> renamedNodes = new HashSet<>();
    /**
     * Set of all nodes that have been replaced by the pending updates
     */
    private final Set<NodeInfo> replacedNodes = new HashSet<>();
    /**
     * Set of all nodes for which the value has been replaced
     */
    private final Set<NodeInfo> replacedValueNodes = new HashSet<>();
    /**
     * Map from nodes that are the target of an update action to the set of namespace bindings that are to be added
     */
    private final Map<NodeInfo, NamespaceMap> newNamespaceBindings = new HashMap<>();
    /**
     * Set of new URI values used as target for "put" in update
     */
    private final Set<String> putURIs = new HashSet<>();
    /**
     * Map from nodes that are targets of actions such as insert attributes, delete attribute, replace attribute,
     * to a list of all the actions that affect those attributes
     */
    private final Map<NodeInfo, List<PendingUpdateAction>> attributeActions = new HashMap<>();
    /**
     * The set of PackageData objects associated with the expressions that created the updates
     */
    private final Set<PackageData> packages = new HashSet<>();
    /**
     * The schema being used for in-situ validation
     */
    private final Schema schema;

    public PendingUpdateListImpl(Schema schema) {
        this.schema = schema;
    }

    /**
     * Add an action to the pending update list. The implementation will decide cases, for example, where
     * it is known that the result will be conflicting actions, to reject the action immediately
     *
     * @param action the action to be added to the list
     * @throws XPathException typically for an update validation error (e.g. a duplicate attribute will be
     * created)
     */

    public void add(PendingUpdateAction action) throws XPathException {
        // A list for the phase is created even when the action ends up only in attributeActions.
        int phase = action.getApplyPhase();
        if (lists.get(phase) == null) {
            lists.put(phase, new ArrayList<>(4));
        }

        if (action instanceof RenameAction) {
            boolean added = renamedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }
            NodeName newName = ((RenameAction) action).getNewName();
            NamespaceBinding nsCode = new NamespaceBinding(newName.getPrefix(), newName.getNamespaceUri());
            NodeInfo targetNode = action.getTargetNode();
            int nodeKind = targetNode.getNodeKind();
            // A renamed attribute is not queued by phase. It goes into attributeActions under its
            // parent element, and its namespace binding is checked against that parent. Processing
            // instructions carry no binding, so a null target skips the check.
            if (nodeKind == Type.ATTRIBUTE) {
                // attribute: the namespace binding applies to the parent element
                NodeInfo parent = (NodeInfo) targetNode.getParent();
                addAttributeAction(parent, action);
                targetNode = parent;
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                // processing instruction: no namespace binding is involved
                targetNode = null;
            }
            // For element renames the check also covers an empty prefix, so a default-namespace
            // clash is detected. For attributes, an unprefixed name is never checked.
            checkForNamespaceConflict(targetNode, nodeKind, nsCode, action);
            if (nodeKind != Type.ATTRIBUTE) {
                lists.get(phase).add(action);
            }

        } else if (action instanceof ReplaceNodeAction) {
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            lists.get(phase).add(action);

        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo element = action.getTargetNode();
            NodeInfo oldAtt = ((ReplaceAttributeAction) action).getOldAttribute();
            // The old attribute, not the element, is recorded as replaced. So two replace actions
            // on the same attribute raise XUDY0016, whether they come from here or from
            // ReplaceNodeAction.
            boolean added = replacedNodes.add(oldAtt);
            if (!added) {
                throw conflict("replace", "XUDY0016", oldAtt);
            }
            addAttributeAction(element, action);

            NodeName oldAttName = NameOfNode.makeName(oldAtt);
            AttributeMap newAtts = ((ReplaceAttributeAction) action).getNewAttributes();
            for (AttributeInfo att : newAtts) {
                // no need to check newly created namespace bindings if the newly-created attribute happens to
                // have the same name as the old attribute
                if (!att.getNodeName().equals(oldAttName)) {
                    NamespaceBinding nsBinding = new NamespaceBinding(
                            att.getNodeName().getPrefix(),
                            att.getNodeName().getNamespaceUri());
                    // Kind 2 is passed so that unprefixed new attribute names create no binding to
                    // check.
                    checkForNamespaceConflict(element, 2, nsBinding, action);
                }
            }

        } else if (action instanceof ReplaceValueAction) {
            boolean added = replacedValueNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
            lists.get(phase).add(action);

        } else if (action instanceof InsertAttributeAction) {
            NodeName name = ((InsertAttributeAction) action).getAttributeName();
            NamespaceBinding nsCode = new NamespaceBinding(name.getPrefix(), name.getNamespaceUri());
            NodeInfo targetNode = action.getTargetNode();
            addAttributeAction(targetNode, action);
            checkForNamespaceConflict(targetNode, 2, nsCode, action);

        } else if (action instanceof InsertAction) {
            lists.get(phase).add(action);

        } else if (action instanceof DeleteAction) {
            NodeInfo targetNode = action.getTargetNode();
            // Attribute deletions are applied with the parent's other attribute actions, not in a
            // phase. An attribute with no parent is recorded in neither place, so apply never
            // deletes it.
            if (targetNode.getNodeKind() == Type.ATTRIBUTE) {
                NodeInfo parent = (NodeInfo) targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
            } else {
                lists.get(phase).add(action);
            }
        } else if (action instanceof PutAction) {
            lists.get(phase).add(action);
        }
        // Every originating package is kept so that apply can clear its key indexes for each
        // affected document.
        this.packages.add(action.getOriginator().getPackageData());
    }

    /**
     * Record an update action that affects an attribute node on a specified element
     * @param element the element whose attributes are affected by the update action
     * @param action the update action to be added. This may be any action that is relevant to attributes: namely
     * insert attribute, replace attribute, delete attribute, and rename attribute
     */

    private void addAttributeAction(NodeInfo element, PendingUpdateAction action) {
        // Each element keeps its attribute actions in arrival order. The apply loops then process
        // them by kind: deletions, renames, replacements, insertions.
        List<PendingUpdateAction> actions = attributeActions.computeIfAbsent(element, k -> new ArrayList<>(2));
        actions.add(action);
        packages.add(action.getOriginator().getPackageData());
    }

    @Override
    public void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException {
        // The duplicate URI check runs before the action is built, so a second put() to the same
        // URI fails with XUDY0031 and nothing is added.
        if (!putURIs.add(uri)) {
            throw new XPathException("Cannot put() two documents to the same URI (" + uri + ")")
                    .withErrorCode("XUDY0031")
                    .withLocation(originator.getLocation());
        }
        PutAction action = new PutAction(node, uri);
        action.setOriginator(originator);
        add(action);
    }

    /**
     * Check for namespace conflict involving new namespace declarations created by updating expressions
     * @param targetNode the target node of the update action (may be null, in which case no check is made)
     * @param nodeKind the node kind of the action (for elements, bindings with an empty prefix are also checked)
     * @param tuple the namespace binding (prefix and URI)
     * @param action the pending update action responsible for the namespace binding
     * @throws XPathException if a conflict is detected
     */
    private void checkForNamespaceConflict(NodeInfo targetNode, int nodeKind,
                                                  NamespaceBinding tuple, PendingUpdateAction action)
            throws XPathException {
        if (targetNode != null && (nodeKind == Type.ELEMENT || !tuple.getPrefix().isEmpty())) {
            String prefix = tuple.getPrefix();
            NamespaceUri uri = tuple.getNamespaceUri();
            NamespaceMap map = targetNode.getAllNamespaces();
            NamespaceUri existingURI = map.getNamespaceUri(prefix);
            // A prefix that is bound to an empty URI on the target counts as unbound and cannot
            // conflict.
            if (existingURI!=null && !existingURI.isEmpty()) {
                if(!existingURI.equals(uri)) {
                    throw new XPathException("An update action creates a namespace binding that conflicts with an existing namespace binding on the same target element")
                            .withErrorCode("XUDY0023")
                            .withLocation(action.getOriginator().getLocation());
                }
            }
            // New bindings build up per target node across all actions. The map returned by put is
            // stored back in place of the old one.
            NamespaceMap nsmap = newNamespaceBindings.get(targetNode);
            if (nsmap == null) {
                nsmap = NamespaceMap.of(prefix, uri);
                newNamespaceBindings.put(targetNode, nsmap);
            } else {
                NamespaceUri existingUri = nsmap.getNamespaceUri(prefix);
                if (existingUri == null) {
                    nsmap = nsmap.put(prefix, uri);
                    newNamespaceBindings.put(targetNode, nsmap);
                } else if (!existingUri.equals(uri)) {
                    throw new XPathException("Two updates create conflicting namespace bindings on the same target node")
                            .withErrorCode("XUDY0024")
                            .withLocation(action.getOriginator().getLocation());
                }
            }
        }
    }

    /**
     * Return an XPathException indicating that two actions attempt conflicting updates on the same node.
     * @param action description of the update action (insert, replace, modify...)
     * @param errorCode error code to be used
     * @param node the node that is the target of more than one update action
     * @return the constructed XPathException
     */

    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        int kind = node.getNodeKind();
        String kindStr = NodeKindType.describe(kind);
        // The display name is shown only for elements and attributes. Other node kinds are
        // described by kind alone.
        if (kind == Type.ELEMENT) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ELEMENT) + " " + kindStr;
        } else if (kind == Type.ATTRIBUTE) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ATTRIBUTE) + " " + kindStr;
        }
        String msg = "Update conflict: two attempts to " + action + " the same " + kindStr + " node";
        // A line number of -1 means the location is unknown and is left out of the message.
        if (node.getLineNumber() != -1) {
            msg += ". Node at line " + node.getLineNumber() + " of " + node.getSystemId();
        }
        return new XPathException(msg, errorCode);
    }

    /**
     * Check the list of update actions
     * @throws XPathException if there are conflicting update requests, for example inserting some attributes into
     * a node and also deleting the same attributes.
     */

    private void finalCheck() throws XPathException {
        // Check for conflicting updates on attribute lists
        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            // Keys are cast to MutableNodeInfo, so every element given an attribute action must be
            // a mutable node.
            MutableNodeInfo element = (MutableNodeInfo)e.getKey();
            checkAttributeActions(element, e.getValue());
            // Trees that only see attribute changes are still recorded as affected. This happens
            // before any phase runs.
            affectedTrees.add((MutableNodeInfo) element.getRoot());
        }
    }

    /**
     * Apply the pending updates
     *
     * @param context    the dynamic evaluation context
     * @param validationMode schema validation mode
     * @throws XPathException if any error occurs
     */

    @Override
    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {
        // All conflict checks run before any tree is modified. A duplicate-attribute error
        // therefore leaves every tree unchanged.
        finalCheck();

        // Apply the various categories of action in sequence, phase by phase

        for (int phase = 0; phase < 6; phase++) {
            Collection<PendingUpdateAction> actionList = lists.get(phase);
            if (actionList != null) {
                for (PendingUpdateAction action : actionList) {
                    action.apply(context, affectedTrees);
                }
            }
        }
        // Apply the updates to element attributes
        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            MutableNodeInfo element = (MutableNodeInfo) e.getKey();
            // An element deleted or replaced by an earlier phase gets none of its attribute
            // actions.
            if (!element.isDeleted()) {
                applyAttributeActions(element, e.getValue());
                affectedTrees.add((MutableNodeInfo) element.getRoot());
            }
        }


        // Apply the actions of the last phase, after the attribute updates
        Collection<PendingUpdateAction> list = lists.get(6);
        if (list != null) {
            for (PendingUpdateAction action : list) {
                action.apply(context, affectedTrees);
            }
        }



        // Finally clear any key indexes that are invalid as a result of the updates
        for (MutableNodeInfo root : affectedTrees) {
            // Only trees whose root is a document have their indexes reset. Every recorded package
            // clears its own key indexes, because any of them may have indexed the tree.
            if (root instanceof MutableDocumentInfo) {
                for (PackageData packageData : packages) {
                    packageData.getKeyManager().clearDocumentIndexes(root.getTreeInfo());
                }
                ((MutableDocumentInfo)root).resetIndexes();
            }
        }


        // Also validate the tree as it now stands (strict or lax validation)

        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            for (MutableNodeInfo root : affectedTrees) {
                InSituValidator validator = new InSituValidator(root, schema, validationMode);
                validator.validate();
            }
        }
    }

    /**
     * Check for duplicate attributes (an error if there are two attributes with the same name, excluding
     * cases where an attribute is renamed or altered in the same transaction)
     *
     * @param element the element whose attributes are affected
     * @param actions the actions to be checked
     * @throws XPathException if there are conflicting actions
     */

    private void checkAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) throws XPathException {
        // Attribute names are counted as they would stand after all actions. Example: an element
        // has attributes a and b. Inserting a gives a=2, which raises XUDY0021. Deleting a and
        // then inserting a gives a=1, which is accepted.
        Map<NodeName, Integer> names = new HashMap<>();
        SequenceIterator attributes = element.iterateAttributeAxis(AnyGNode.TEST);

        NodeInfo att;
        while ((att = (NodeInfo) attributes.next()) != null) {
            names.put(NameOfNode.makeName(att), 1);
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                NodeName nameOfNode = NameOfNode.makeName(action.getTargetNode());
                int count = names.getOrDefault(nameOfNode, 0);
                // The count never falls below zero, even when more removals than existing
                // attributes name the same attribute.
                if (count > 0) {
                    names.put(nameOfNode, count - 1);
                }
            } else if (action instanceof RenameAction) {
                NodeName nameOfNode = NameOfNode.makeName(action.getTargetNode());
                int count = names.getOrDefault(nameOfNode, 0);
                if (count > 0) {
                    names.put(nameOfNode, count - 1);
                }
                nameOfNode = ((RenameAction) action).getNewName();
                count = names.getOrDefault(nameOfNode, 0);
                names.put(nameOfNode, count + 1);
            } else if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction) action).getOldAttribute();
                NodeName nameOfNode = NameOfNode.makeName(target);
                int count = names.getOrDefault(nameOfNode, 0);
                if (count > 0) {
                    names.put(nameOfNode, count - 1);
                }
                AttributeMap newNodes = ((ReplaceAttributeAction) action).getNewAttributes();
                for (AttributeInfo a : newNodes) {
                    nameOfNode = a.getNodeName();
                    count = names.getOrDefault(nameOfNode, 0);
                    names.put(nameOfNode, count + 1);
                }
            } else if (action instanceof InsertAttributeAction) {
                NodeName nameOfNode = ((InsertAttributeAction) action).getAttributeName();
                int count = names.getOrDefault(nameOfNode, 0);
                names.put(nameOfNode, count + 1);
            }
        }
        for (NodeName nn : names.keySet()) {
            int count = names.get(nn);
            if (count > 1) {
                // A count of 2 is written as "two". Higher counts are written as digits.
                throw new XPathException("After applying all updates, the element at " +
                    Navigator.getPath(element) + " would have " +
                        (count == 2 ? "two" : count) +
                        " attributes named " +
                        nn.getStructuredQName().getEQName(),
                        "XUDY0021");
            }
        }
    }

    /**
     * Apply the attribute actions for one element
     * @param element the element whose attributes are modified
     * @param actions A list of modifications to the attributes of one element
     */

    private void applyAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) {

        // Process deletion requests

        for (PendingUpdateAction action : actions) {
            // Deletions, including the old attributes of replace actions, run before renames,
            // replacements and insertions. New attributes can then reuse the freed names.
            if (action instanceof DeleteAction) {
                MutableNodeInfo targetNode = (MutableNodeInfo) action.getTargetNode();
                targetNode.delete();
            }
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction) action).getOldAttribute();
                ((MutableNodeInfo) target).delete();
            }
        }

        // Process renames. Where the new name clashes with an existing attribute, the attribute is first
        // given a temporary numbered name, and renamed to the requested name once all renames are done.

        Map<MutableNodeInfo, NodeName> pendingRenames = null;
        for (PendingUpdateAction action : actions) {
            if (action instanceof RenameAction) {
                NodeName nc = ((RenameAction) action).getNewName();
                NodeName newName = null;
                // If the requested name is still taken by an attribute that has not yet been
                // renamed away, the attribute first gets the requested local name plus the lowest
                // free number. Example: with y and y1 present, renaming x to y uses y2 for now. It
                // is renamed to y once all renames are done.
                if (element.getAttributeValue(nc.getNamespaceUri(), nc.getLocalPart()) != null) {
                    int n = 1;
                    while (true) {
                        String candidate = nc.getLocalPart() + n;
                        if (element.getAttributeValue(nc.getNamespaceUri(), candidate) == null) {
                            newName = new FingerprintedQName(nc.getPrefix(), nc.getNamespaceUri(), candidate);
                            if (pendingRenames == null) {
                                pendingRenames = new HashMap<>();
                            }
                            pendingRenames.put((MutableNodeInfo) action.getTargetNode(), nc);
                            nc = newName;
                            break;
                        } else {
                            n++;
                        }
                    }
                }
                ((MutableNodeInfo)action.getTargetNode()).rename(nc, ((RenameAction) action).isInheritNamespaces());
            }
        }
        if (pendingRenames != null) {
            for (Map.Entry<MutableNodeInfo, NodeName> e : pendingRenames.entrySet()) {
                MutableNodeInfo nd = e.getKey();
                // The final rename always passes true for namespace inheritance, whatever the
                // original action asked for.
                nd.rename(e.getValue(), true);
            }
        }

        // Process replacements

        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                AttributeMap content = ((ReplaceAttributeAction) action).getNewAttributes();
                for (AttributeInfo a : content) {
                    element.addAttribute(a.getNodeName(), a.getType(), a.getValue(), 0,
                                         ((ReplaceAttributeAction)action).isInheritNamespaces());
                }
            }
        }

        // Process insertions

        for (PendingUpdateAction action : actions) {
            if (action instanceof InsertAttributeAction a) {
                element.addAttribute(a.getAttributeName(), a.getNewTypeCode(), a.getNewStringValue(), 0,
                                     ((InsertAttributeAction)action).isInheritNamespaces());
            }
        }

        // The element's type annotation is removed after any attribute action, including one that
        // only deletes.
        element.removeTypeAnnotation();
    }

    @Override
    public Set<MutableNodeInfo> getAffectedTrees() {
        // This returns the live set, which apply keeps adding to.
        return affectedTrees;
    }

}
