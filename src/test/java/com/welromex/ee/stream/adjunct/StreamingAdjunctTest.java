package com.welromex.ee.stream.adjunct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamTestBase;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

class StreamingAdjunctTest extends StreamTestBase {

    final List<String> reasons = new ArrayList<>();

    PostureAndSweep step(int axis, NodeTest test) {
        AxisExpression exp = new AxisExpression(axis, test);
        exp.setLocation(Loc.NONE);
        return Streamability.getStreamability(exp, new ContextItemStaticInfoEE(NodeKindType.ELEMENT, false, Posture.STRIDING), reasons);
    }

    void assertPostureAndSweep(Posture posture, Sweep sweep, PostureAndSweep ps) {
        assertEquals(posture + " " + sweep, ps.getPosture() + " " + ps.getSweep());
    }

    @Test
    void axisStepsAreAnalysedByTheirAdjunct() {
        assertPostureAndSweep(Posture.STRIDING, Sweep.CONSUMING, step(AxisInfo.CHILD, NodeKindType.ELEMENT));
        // descendants may nest, unless they have no children
        assertPostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING, step(AxisInfo.DESCENDANT, NodeKindType.ELEMENT));
        assertPostureAndSweep(Posture.STRIDING, Sweep.CONSUMING, step(AxisInfo.DESCENDANT, NodeKindType.TEXT));
        assertPostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS, step(AxisInfo.PARENT, NodeKindType.ELEMENT));
        assertTrue(reasons.isEmpty());
        assertPostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING, step(AxisInfo.PRECEDING_SIBLING, NodeKindType.ELEMENT));
        assertTrue(reasons.get(0).startsWith("Cannot use the preceding-sibling axis"), reasons.get(0));
    }

    @Test
    void deepDescentCallWithGroundedArgumentsIsGrounded() {
        UserFunctionParameter param = new UserFunctionParameter();
        param.setRequiredType(SequenceType.ANY_SEQUENCE);
        UserFunction f = new UserFunction();
        f.setDeclaredStreamability(FunctionStreamability.DEEP_DESCENT);
        f.setParameterDefinitions(new UserFunctionParameter[]{param, param});
        UserFunctionCall call = new UserFunctionCall();
        call.setFunction(f);
        call.setArguments(new Expression[]{new ContextItemExpression(), new ContextItemExpression()});
        assertPostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS, Streamability.getStreamability(call,
                new ContextItemStaticInfoEE(NodeKindType.ELEMENT, false, Posture.GROUNDED), reasons));
    }

    @Test
    void inversionEvaluatesThroughTheAdjunct() throws XPathException {
        Choose choose = new Choose(
                new Expression[]{Literal.makeLiteral(BooleanValue.FALSE), Literal.makeLiteral(BooleanValue.TRUE)},
                new Expression[]{Literal.makeLiteral(new StringValue("a")), Literal.makeLiteral(new StringValue("b"))});
        wm.addWatch(Inversion.invertExpression(choose, false).getWatch(wm, results(), context), true);
        assertTrue(stream("<doc/>"));
        assertEquals("[b]", results.stream().map(Item::getStringValue).toList().toString());
    }

    @Test
    void consumingConditionIsWatchedAndItsValueChoosesTheBranch() throws XPathException {
        Expression consuming = Literal.makeLiteral(BooleanValue.TRUE);
        Streamability.setPostureAndSweep(consuming, new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING));
        Choose choose = new Choose(new Expression[]{consuming, Literal.makeLiteral(BooleanValue.TRUE)},
                new Expression[]{Literal.makeLiteral(new StringValue("a")), Literal.makeLiteral(new StringValue("b"))});
        wm.setOutputter(results().getNextOutputter());
        wm.addWatch(new StreamWatch(Inversion.invertExpression(choose, false), wm, context), true);
        assertTrue(stream("<doc/>"));
        assertEquals("[a]", results.stream().map(Item::getStringValue).toList().toString());
    }

    /** Each book copied from the stream becomes map:entry(@id, @year), fed to the map constructor's feed */
    void idsToYears(StreamingAdjunct newMap) throws XPathException {
        ItemFeed entries = new ItemFeed(newMap.getFeedMaker(0).makeItemFeed(wm, results(), context), context) {
            @Override
            public void append(Item item) throws XPathException {
                NodeInfo book = (NodeInfo) item;
                getNextOutputter().append((Item) new MapFunctionSet.MapEntry().call(context, new Sequence[]{
                        new StringValue(book.getAttributeValue(NamespaceUri.NULL, "id")),
                        new StringValue(book.getAttributeValue(NamespaceUri.NULL, "year"))}));
            }
        };
        wm.addWatch(CopyOfFeed.getWatch(entries, element("book"), wm, context), true);
    }

    @Test
    void mapConstructionStreamsThroughItsStreamer() throws XPathException {
        assertInstanceOf(CodepointsToStringStreamer.class,
                StreamingAdjunct.getStreamingAdjunct(new CodepointsToString().makeFunctionCall(new ContextItemExpression())));
        StreamingAdjunct newMap = StreamingAdjunct.getStreamingAdjunct(new MapFunctionSet.MapMerge().makeFunctionCall(new ContextItemExpression()));
        assertInstanceOf(NewMapStreamer.class, newMap);
        idsToYears(newMap);
        assertTrue(stream("<lib><book id='b1' year='1999'/><book id='b2' year='2004'><book id='b3' year='1850'/></book></lib>"));
        MapItem map = (MapItem) results.get(0);
        assertEquals("[1999, 2004, 1850]", List.of("b1", "b2", "b3").stream()
                .map(id -> map.get(new StringValue(id)).head().getStringValue()).toList().toString());
        idsToYears(newMap);
        assertEquals("XTDE3365", assertThrows(XPathException.class,
                () -> stream("<lib><book id='b1' year='1999'/><book id='b1' year='2004'/></lib>")).getErrorCodeLocalPart());
    }
}
