package com.welromex.expr;

import com.welromex.functions.qt4.pin.LabeledArrayItem;
import com.welromex.functions.qt4.pin.LabeledMapItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * A deep update of a map or array: "update map|array RootExpr replace SelectExpr with ActionExpr".
 * The root is pinned, and the select expression is evaluated with the pinned root as context item; every
 * item it selects carries a label giving its parent, key and position. The action is evaluated with each
 * selected item as context item, and the result is a copy of the root in which each selected item is
 * replaced by the value of the action. The root itself is unchanged.
 */
public class DeepUpdate2 extends Expression {

    private final UpdateTarget target;
    private final Operand rootOp;
    private final Operand selectOp;
    private final Operand actionOp;

    /**
     * One step on the way from the root to a selected item: the key (or 1-based array index) within the
     * parent, and the 1-based position of the item within the value found there
     */
    private record Step(AtomicValue key, int position) {}

    /**
     * Create a deep update expression
     *
     * @param target whether the root is a map or an array
     * @param root   the expression giving the map or array to be updated
     * @param select the expression selecting the items to be replaced, evaluated against the pinned root
     * @param action the expression giving the replacement for each selected item
     */
    public DeepUpdate2(UpdateTarget target, Expression root, Expression select, Expression action) {
        this.target = target;
        rootOp = new Operand(this, root, OperandRole.INSPECT);
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLED_ACTION);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    /**
     * Get the expression giving the map or array to be updated
     *
     * @return the expression
     */
    public Expression getRootExpression() {
        return rootOp.getChildExpression();
    }

    /**
     * Get the expression selecting the items to be replaced
     *
     * @return the expression
     */
    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    /**
     * Get the expression giving the replacement of each selected item
     *
     * @return the expression
     */
    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(rootOp, selectOp, actionOp);
    }

    @Override
    public ItemType getItemType() {
        return target == UpdateTarget.MAP ? MapType.ANY_MAP_TYPE : ArrayItemType.ANY_ARRAY_TYPE;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return Expression.EVALUATE_METHOD;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        DeepUpdate2 exp = new DeepUpdate2(target, getRootExpression().copy(rebindings),
                getSelectExpression().copy(rebindings), getActionExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "deepUpdate";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("deepUpdate", this);
        out.emitAttribute("target", target.name());
        out.setChildRole("root");
        getRootExpression().export(out);
        out.setChildRole("select");
        getSelectExpression().export(out);
        out.setChildRole("action");
        getActionExpression().export(out);
        out.endElement();
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Item root = getRootExpression().evaluateItem(context);
        Item pinned;
        if (target == UpdateTarget.MAP && root instanceof MapItem) {
            pinned = LabeledMapItem.makePinnedMapItem((MapItem) root);
        } else if (target == UpdateTarget.ARRAY && root instanceof ArrayItem) {
            pinned = LabeledArrayItem.makePinnedArrayItem((ArrayItem) root);
        } else {
            throw new XPathException("The root of update " + target.name().toLowerCase() + " must be a single " +
                    target.name().toLowerCase(), "XPTY0004").withLocation(getLocation());
        }
        // Every action is evaluated against the original root before any replacement is made.
        List<List<Step>> paths = new ArrayList<>();
        List<GroundedValue> replacements = new ArrayList<>();
        SequenceIterator selected = getSelectExpression().iterate(focusOn(context, pinned));
        Item item;
        while ((item = selected.next()) != null) {
            paths.add(pathTo(item, pinned));
            replacements.add(SequenceExtent.from(getActionExpression().iterate(focusOn(context, item))));
        }
        // Replacing the last selected item first leaves the positions of the earlier ones valid.
        Item result = root;
        for (int i = paths.size() - 1; i >= 0; i--) {
            result = replaceIn(result, paths.get(i), 0, replacements.get(i));
        }
        return result;
    }

    private static XPathContext focusOn(XPathContext context, Item item) {
        XPathContextMinor c2 = context.newMinorContext();
        FocusIterator focus = new FocusTrackingIterator(item.iterate());
        focus.next();
        c2.setCurrentIterator(focus);
        return c2;
    }

    /**
     * Follow the parent labels of a selected item up to the pinned root
     */
    private List<Step> pathTo(Item item, Item pinnedRoot) throws XPathException {
        LinkedList<Step> path = new LinkedList<>();
        Item current = item;
        while (current.getLabel() != null && current.getLabel().get(new StringValue("parent")) != null) {
            MapItem label = current.getLabel();
            AtomicValue key = (AtomicValue) label.get(new StringValue("key"));
            int position = (int) ((IntegerValue) label.get(new StringValue("position"))).longValue();
            path.addFirst(new Step(key, position));
            current = (Item) label.get(new StringValue("parent"));
        }
        if (current != pinnedRoot || path.isEmpty()) {
            throw new XPathException("An item selected for deep update was not reached from the root",
                    "XPTY0004").withLocation(getLocation());
        }
        return path;
    }

    /**
     * Replace the item at the end of a path within a map or array, giving a new map or array
     */
    private static Item replaceIn(Item container, List<Step> path, int depth, GroundedValue replacement) {
        Step step = path.get(depth);
        int index = container instanceof ArrayItem ? (int) ((IntegerValue) step.key()).longValue() - 1 : -1;
        GroundedValue value = index < 0 ? ((MapItem) container).get(step.key()) : ((ArrayItem) container).get(index);
        List<Item> items = new ArrayList<>();
        int p = 0;
        for (Item it : value.asIterable()) {
            if (++p != step.position()) {
                items.add(it);
            } else if (depth == path.size() - 1) {
                for (Item r : replacement.asIterable()) {
                    items.add(r);
                }
            } else {
                items.add(replaceIn(it, path, depth + 1, replacement));
            }
        }
        GroundedValue newValue = SequenceExtent.makeSequenceExtent(items);
        if (index < 0) {
            return ((MapItem) container).put(step.key(), newValue);
        }
        List<GroundedValue> members = new ArrayList<>();
        for (GroundedValue member : ((ArrayItem) container).members()) {
            members.add(member);
        }
        members.set(index, newValue);
        return new SimpleArrayItem(members);
    }
}
