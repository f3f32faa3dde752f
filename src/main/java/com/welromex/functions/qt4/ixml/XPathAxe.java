package com.welromex.functions.qt4.ixml;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.nineml.coffeefilter.InvisibleXmlParser;
import org.nineml.coffeegrinder.parser.Family;
import org.nineml.coffeegrinder.parser.ForestNode;
import org.nineml.coffeegrinder.trees.Arborist;
import org.nineml.coffeegrinder.trees.Axe;
import org.nineml.coffeegrinder.trees.ParseTree;
import org.nineml.coffeegrinder.trees.PriorityAxe;

/**
 * The axe that chooses among the alternatives of an ambiguous forest node while the arborist walks
 * the parse forest. Without a choose-alternative function, or where there is nothing to choose,
 * the library's default (priority) choice is made. Otherwise the function is called with the
 * node's element in the XML forest and a map holding the available choices (the 1-based positions
 * of the offered alternatives among the element's children) and the text the node covers; the
 * "selection" entry of the map it returns gives the position of the alternative to take. A map
 * without a selection leaves the choice to the default.
 */
public class XPathAxe implements Axe {

    private static final Shape CHOICE_SHAPE = new Shape(new Twine8("available-choices"), new Twine8("text"));
    private static final StringValue SELECTION = new StringValue("selection");

    private final Axe defaultAxe = new PriorityAxe();
    private final XmlForest forest;
    private final String input;
    private XPathContext context;
    private AbstractFunction chooseFunction;
    private boolean ambiguous = false;

    /**
     * Create the axe for one parse
     * @param processor the processor in use
     * @param parser the parser that made the forest
     * @param forest the XML form of the forest
     * @param input the input string that was parsed
     */
    public XPathAxe(Processor processor, InvisibleXmlParser parser, XmlForest forest, String input) {
        this.forest = forest;
        this.input = input;
    }

    /**
     * Set the choose-alternative function
     * @param context the dynamic context in which the function is called
     * @param chooseFunction the function, or null to take the default choice everywhere
     */
    public void setChooseFunction(XPathContext context, AbstractFunction chooseFunction) {
        this.context = context;
        this.chooseFunction = chooseFunction;
    }

    @Override
    public boolean isSpecialist() {
        return false;
    }

    @Override
    public List<Family> select(ParseTree tree, ForestNode node, int count, List<Family> choices) {
        if (chooseFunction == null || choices.size() < 2) {
            return defaultAxe.select(tree, node, count, choices);
        }
        ambiguous = true;
        List<Item> available = new ArrayList<>();
        for (Family choice : choices) {
            available.add(Int64Value.makeIntegerValue(node.getFamilies().indexOf(choice) + 1));
        }
        String text = input.substring(input.offsetByCodePoints(0, node.leftExtent), input.offsetByCodePoints(0, node.rightExtent));
        MapItem options = new ShapedMap(CHOICE_SHAPE, SequenceExtent.makeSequenceExtent(available), new StringValue(text));
        try {
            Sequence result = chooseFunction.call(context, new Sequence[]{forest.getElement(node).getUnderlyingNode(), options});
            GroundedValue selection = ((MapItem) result.head()).get(SELECTION);
            if (selection == null) {
                return defaultAxe.select(tree, node, count, choices);
            }
            return List.of(node.getFamilies().get(Integer.parseInt(selection.head().getStringValue()) - 1));
        } catch (XPathException ex) {
            throw new UncheckedXPathException(ex);
        }
    }

    @Override
    public boolean wasAmbiguousSelection() {
        return ambiguous || defaultAxe.wasAmbiguousSelection();
    }

    @Override
    public void forArborist(Arborist arborist) {
        defaultAxe.forArborist(arborist);
    }
}
