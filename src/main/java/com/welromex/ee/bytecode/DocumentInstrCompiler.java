/*
 * Generates bytecode for a document-node constructor in three forms: pushing its content to the
 * current outputter, leaving a single item on the stack, or leaving an iterator on the stack. The
 * item form either builds a text fragment from string content, or runs the content in push mode
 * into a tree builder wrapped as the current outputter. The push and iterator forms reuse the item
 * form where they need an item. Otherwise the iterator form collects push output in a sequence
 * collector. Code that redirects output depends on the outputter stack kept by CompilerService,
 * which pushNewOutputterInfo and popOutputterInfo must bracket.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.TextFragmentValue;

/**
 * Compiler for document expressions.
 */
public class DocumentInstrCompiler extends ToPushCompiler {

    /**
     * Writes the document to the current outputter. When types are preserved and the content is
     * not text-only, start and end document events wrap content that is pushed directly. Otherwise
     * the node is first built as an item and appended whole, and a null item (empty result)
     * appends nothing.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws
        CannotCompileException {
            Configuration config = compiler.getConfiguration();
            config.getTypeHierarchy();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();


            // ----- Compile the xsl:document -----

            visitAnnotation(compiler, "DocumentInstrCompiler-Push");
            visitLineNumber(compiler, ga, expression);

            DocumentInstr instr = (DocumentInstr) expression;


            if (instr.isPreservingTypes() && !instr.isTextOnly()) {
                compiler.generateGetOutputter();
                ga.push(0);
                ga.invokeInstanceMethod(Outputter.class, "startDocument", int.class);
                compiler.compileToPush(instr.getContentExpression());
                compiler.generateGetOutputter();
                ga.invokeInstanceMethod(Outputter.class, "endDocument");

            } else {
                // Both labels join the two paths so that the stack is empty at docDone whichever
                // path was taken.
                LabelInfo nonNull = methodInfo.newLabel("docNonNull");
                LabelInfo docDone = methodInfo.newLabel("docDone");

                compileToItem(compiler, instr);

                // Duplicating lets the null test consume a copy while the item stays for append;
                // on null, the leftover copy is popped before jumping to docDone.
                ga.dup();
                ga.ifNonNull(nonNull.label());

                ga.pop();
                ga.goTo(docDone);
                methodInfo.placeLabel(nonNull);

                compiler.generateGetOutputter();
                // The swap puts the outputter beneath the item, giving the receiver-then-arguments
                // order that append(Item, Location, int) expects; the location and an option flag
                // are pushed after it.
                ga.swap();
                allocateStatic(compiler, instr.getLocation());
                ga.push(524288);
                ga.invokeInstanceMethod(
                        Outputter.class,
                        "append",
                        Item.class,
                        Location.class,
                        int.class);
                methodInfo.placeLabel(docDone);
            }
    }


    /**
     * Leaves the constructed document as one item on the stack. Text-only content becomes a text
     * fragment made from the configuration, the text and the static base URI. Any other content is
     * pushed into a fresh tree builder, whose root is the result.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws
        CannotCompileException {

            Configuration config = compiler.getConfiguration();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();


            // ----- Compile the xsl:document -----

            visitAnnotation(compiler, "DocumentInstrCompiler-Item");
            visitLineNumber(compiler, ga, expression);

            DocumentInstr instr = (DocumentInstr) expression;

            if (instr.isTextOnly()) {

                // The configuration is pushed first because it is the first argument of
                // makeTextFragment, beneath the text and base URI pushed later.
                allocateStatic(compiler, compiler.getConfiguration());
                // Run-time code from this point:
                if (instr.getConstantText() != null) {
                    allocateStatic(compiler, instr.getConstantText());

                } else {
                    // local variable containing the content iterator
                    int iterVar = methodInfo.allocateLocal(SequenceIterator.class);

                    // The builder sits under the loop on the operand stack, and each pass appends
                    // one item's string value to it; for items "a" and "bc" the text becomes
                    // "abc".
                    ga.newInstance(UnicodeBuilder.class);
                    ga.dup();
                    ga.invokeConstructor(UnicodeBuilder.class);

                    compiler.compileToIterator(instr.getContentExpression());
                    ga.storeLocal(iterVar);

                    LabelInfo loopDone = methodInfo.newLabel("docLoopDone");
                    LabelInfo loop = methodInfo.placeNewLabel("docLoop");
                    ga.loadLocal(iterVar);
                    ga.invokeInstanceMethod(SequenceIterator.class, "next");
                    // -- Convert to a string
                    ga.dup();
                    // next() returns null at the end. The dup lets the null check consume a copy,
                    // and the null left behind is popped at loopDone so that only the builder
                    // remains for toUnicodeString.
                    ga.ifNull(loopDone.label());
                    ga.invokeInstanceMethod(Item.class, "getUnicodeStringValue");
                    // The loop relies on append returning the builder, so the stack again holds
                    // just the builder before jumping back to docLoop.
                    ga.invokeInstanceMethod(UnicodeBuilder.class, "append", UnicodeString.class);

                    ga.goTo(loop);
                    methodInfo.placeLabel(loopDone);
                    ga.pop();
                    methodInfo.releaseLocal(iterVar);

                    ga.invokeInstanceMethod(UnicodeBuilder.class, "toUnicodeString");
                }


                ga.push(instr.getStaticBaseURIString());

                ga.invokeStaticMethod(TextFragmentValue.class, "makeTextFragment", Configuration.class, UnicodeString.class, String.class);
                // item node exit
            } else {
                // The builder returned by makeBuilder stays at the bottom of the stack throughout;
                // each setter is preceded by a dup because the call consumes one reference.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getController");
                ga.invokeInstanceMethod(Controller.class, "makeBuilder");
                // Builder builder
                ga.dup();



                ga.push(false);
                ga.invokeInstanceMethod(Builder.class, "setUseEventLocation", boolean.class);

                ga.dup();
                ga.push(instr.getStaticBaseURIString());
                ga.invokeInstanceMethod(Builder.class, "setBaseURI", String.class);

                ga.dup();
                ga.push(false);
                ga.invokeInstanceMethod(Builder.class, "setTiming", boolean.class);


                // This copy receives the pipeline configuration. setHostLanguage consumes the
                // configuration's duplicate, then setPipelineConfiguration consumes this builder
                // copy and the configuration.
                ga.dup();

                // PipelineConfiguration
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getController");
                ga.invokeInstanceMethod(Controller.class, "makePipelineConfiguration");

                ga.dup();
                allocateStatic(compiler, instr.getPackageData().getHostLanguage());
                ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", HostLanguage.class);
                ga.invokeInstanceMethod(Receiver.class, "setPipelineConfiguration", PipelineConfiguration.class);

                // One more copy of the builder becomes the first argument of
                // makeComplexContentReceiver, which wraps it with the validation options. The
                // resulting receiver is registered as the current outputter, leaving the original
                // builder on the stack.
                ga.dup();

                // ParseOptions
                allocateStatic(compiler, instr.getValidationOptions());


                ga.invokeStaticMethod(ComplexContentOutputter.class, "makeComplexContentReceiver", Receiver.class, ParseOptions.class);
                compiler.pushNewOutputterInfo(ga);

                // Open the outputter

                compiler.generateGetOutputter();
                // Events go open, startDocument, content, endDocument, close to the new outputter,
                // so the content compiled in between writes into the builder instead of the
                // enclosing output.
                ga.invokeInstanceMethod(Outputter.class, "open");

                // Start Document
                compiler.generateGetOutputter();
                ga.push(0);
                ga.invokeInstanceMethod(Outputter.class, "startDocument", int.class);

                compiler.compileToPush(instr.getContentExpression());

                compiler.generateGetOutputter();
                ga.invokeInstanceMethod(Outputter.class, "endDocument");

                compiler.generateGetOutputter();
                ga.invokeInstanceMethod(Outputter.class, "close");

                // Popping after close restores the enclosing outputter before getCurrentRoot reads
                // the finished tree from the builder at the bottom of the stack.
                compiler.popOutputterInfo();

                ga.invokeInstanceMethod(Builder.class, "getCurrentRoot");
            }
    }





    /**
     * Leaves an iterator over the document on the stack, choosing the strategy from the bits of
     * the instruction's implementation method.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws
        CannotCompileException {


        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        DocumentInstr documentInstr = (DocumentInstr) expression;

        visitAnnotation(compiler, "DocumentInstrCompiler-Iter");

        int m = documentInstr.getImplementationMethod();

        LabelInfo notNull = methodInfo.newLabel("notNullDocInstr");
        LabelInfo end = methodInfo.newLabel("endDocInstr");

        // When bit 1 is set, the item form is reused: a null result becomes an empty iterator, and
        // any other result is wrapped in a one-item iterator.
        if ((m & 1) != 0) {

            compileToItem(compiler, expression);

            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
            methodInfo.placeLabel(end);


        } else if ((m & 2) != 0) {

            ga.throwException(Type.getType(java.lang.AssertionError.class), "iterate() is not implemented in the subclass ");

        } else {

            // Output the xsl:document to a sequence collector

            compiler.generateGetContext();
            // Otherwise the document is written in push mode into a sequence collector from the
            // controller. The collector is kept in a local because it is needed again after the
            // push.
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter");
            int seqCollectorVar = methodInfo.allocateLocal(SequenceCollector.class);
            ga.storeLocal(seqCollectorVar);

            ga.loadLocal(seqCollectorVar);
            ga.invokeInstanceMethod(SequenceCollector.class, "getPipelineConfiguration");
            allocateStatic(compiler, documentInstr.getPackageData().getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", HostLanguage.class);

            // Push output of xsl:doc onto outputter stack
            ga.loadLocal(seqCollectorVar);
            // The collector is the current outputter only while compileToPush runs. It is closed
            // before iterate so that the collected items are complete.
            compiler.pushNewOutputterInfo(ga);

            compileToPush(compiler, documentInstr);
            compiler.popOutputterInfo();
            ga.loadLocal(seqCollectorVar);
            ga.invokeInstanceMethod(SequenceCollector.class, "close");
            ga.loadLocal(seqCollectorVar);
            ga.invokeInstanceMethod(SequenceCollector.class, "iterate");

        }
    }

}
