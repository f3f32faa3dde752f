package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.PushableFunction;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.StringValue;

/**
 * Code generator for the string-join() function. In primitive mode the joined string is built
 * directly from the items delivered by the iterator over the first argument, without creating
 * a temporary sequence.
 */
public class StringJoinCompiler extends ToStringCompiler {

    /**
     * Pushes the call through PushableFunction.process(), passing the arguments as a two-slot
     * Sequence array.
     */
    @Override
    public void compileToPush(/*@NotNull*/ CompilerService compiler,
              /*@NotNull*/ Expression expression)
            throws CannotCompileException {
        // Activate the function in push mode. This requires allocating an array of arguments, and
        // invoking the process() method of the StringJoin function, with process-method arguments
        // (outputter, context) suitably fetched. Also, the [pushable function] object needs to be allocated.
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo= compiler.getCurrentMethod();
        
        // The array always has two slots, even for a one-argument call, because slot 1 then gets a
        // zero-length separator.
        generator.push(2);
        generator.newArray(Type.getType(Sequence.class));

        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        generator.storeLocal(arrVar);

        // Store argument 0
        generator.loadLocal(arrVar);
        generator.push(0);
        compiler.compileToIterator(fnc.getArg(0));
        // Wraps the argument iterator as a Sequence so it can sit in an array slot.
        generator.invokeStaticMethod(SequenceTool.class, "toLazySequence", SequenceIterator.class);
        generator.arrayStore(Type.getType(Sequence.class));

        // Store argument 1
        generator.loadLocal(arrVar);
        generator.push(1);
        if (fnc.getArity() > 1) {
            compiler.compileToItem(fnc.getArg(1));
        } else {
            // With no separator argument, a zero-length string stands in, so process() always sees
            // the two-argument shape.
            allocateStatic(compiler, StringValue.EMPTY_STRING);
        }
        generator.arrayStore(Type.getType(Sequence.class));

        allocateStatic(compiler, fnc.getTargetFunction());
        // The cast lets the following process() call be made on the PushableFunction interface.
        generator.checkClass(PushableFunction.class);
        // Outputter, then context, then the argument array: this order must match the process()
        // parameter list.
        compiler.generateGetOutputter();
        compiler.generateGetContext();
        generator.loadLocal(arrVar);
        generator.invokeInstanceMethod(
                PushableFunction.class,"process", Outputter.class, XPathContext.class, Sequence[].class);
        // The array is no longer needed once process() has been invoked, so its local slot can be
        // reused.
        methodInfo.releaseLocal(arrVar);
    }

    /**
     * Compile to a primitive string value.
     *
     * @param compiler        The CompilerService giving access to the code generator and the method
     *                        being generated
     * @param expression      The expression to be compiled
     * @param requiredClass   The Java class of the result required: String.class or UnicodeString.class
     * @param onEmpty         The action to be taken when the input sequence is empty and the function
     *                        returns an empty sequence for empty input
     *                        @throws com.welromex.ee.bytecode.util.CannotCompileException
     *                        if the expression cannot be compiled
     */
    @Override
    public void compileToPrimitive(/*@NotNull*/ CompilerService compiler,
                                   /*@NotNull*/ Expression expression,
                                   /*@NotNull*/ Class<?> requiredClass,
                                   /*@NotNull*/ OnEmpty onEmpty)
            throws CannotCompileException {
        // Only these two classes are handled; with assertions off, any other class takes the
        // String path.
        assert requiredClass == String.class || requiredClass == UnicodeString.class;
        boolean unicode = requiredClass == UnicodeString.class;
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Expression firstArg = fnc.getArg(0);
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo= compiler.getCurrentMethod();
        
        visitAnnotation(compiler, "StringJoin-Item");
        final LabelInfo end = methodInfo.newLabel("endSJ");
        final LabelInfo nonEmptyInput = methodInfo.newLabel("strJnotNull");

        // push the iterator that we use over the source sequence being selected
        compiler.compileToIterator(firstArg);
        visitLineNumber(compiler, generator, expression);
        visitAnnotation(compiler, "StringJoin-Item-1");
        final int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);

        // Set result to item0 of selected sequence iterator
        // stack: empty
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");

        // The dup keeps the first item on the stack after the null test consumes one copy; null
        // means the input is empty.
        generator.dup();
        generator.ifNonNull(nonEmptyInput.label());
        visitAnnotation(compiler, "StringJoin-Item-1-null");
        // The input sequence is empty
        generator.pop();
        // Whether empty input gives an empty sequence (handled by onEmpty) or a zero-length string
        // depends on the target function.
        if (((StringJoin) fnc.getTargetFunction()).isReturnEmptyIfEmpty()) {
            onEmpty.generate(generator);
        } else {
            if (unicode) {
                generator.invokeStaticMethod(EmptyUnicodeString.class, "getInstance");
            } else {
                generator.push("");
            }
        }
        // Every path to end leaves exactly one value on the stack.
        generator.goTo(end);

        // The input sequence has a first item
        methodInfo.placeLabel(nonEmptyInput);
        // These four choices must stay consistent: the String variants together or the
        // UnicodeString variants together.
        String stringValueMethod = unicode ? "getUnicodeStringValue" : "getStringValue";
        Class<?> stringClass = unicode ? UnicodeString.class : String.class;
        Class<?> builderClass = unicode ? UnicodeBuilder.class : StringBuilder.class;
        String builderToStringMethod = unicode ? "toUnicodeString" : "toString";
        generator.invokeInstanceMethod(Item.class, stringValueMethod);
        // we now have the item's string value on the stack

        // perform next() again
        generator.loadLocal(iterVar);            // stack: string iterator
        // A second item is fetched before any builder is made, so a single item is returned as its
        // own string value with no builder and no separator.
        generator.invokeInstanceMethod(SequenceIterator.class, "next");

        // test the result of the iterator
        generator.dup();                  // stack: string next next
        final LabelInfo moreThanOne = methodInfo.newLabel("moreThanOne");
        generator.ifNonNull(moreThanOne.label());

        // if the second next() returned no item, then we've finished
        generator.pop();                  // stack: string
        generator.goTo(end);

        // if the second next() returns an item, create a buffer holding the first string value
        methodInfo.placeLabel(moreThanOne);
        // Moves the second item below the first string so the builder can be created and filled
        // from it.
        generator.swap();               // stack: next string
        generator.newInstance(builderClass);
        generator.dup();                  // stack: next string SB SB
        // 64 is only an initial capacity; the builder grows as needed.
        generator.push(64);
        generator.invokeConstructor(builderClass, int.class);
        // stack: next string SB
        generator.swap();                                 // stack: next SB string
        generator.invokeInstanceMethod(builderClass, "append", stringClass);
        // 'append' returns the same builder, which stays on the stack
        // stack: next SB

        if (fnc.getArity() == 2) {
            
            // The separator is evaluated only when there are at least two items, and only once; an
            // empty separator sequence becomes a zero-length string.
            final int sepVar = methodInfo.allocateLocal(stringClass);
            compiler.compileToPrimitive(fnc.getArg(1),
                    stringClass,
                    (unicode ? OnEmpty.RETURN_EMPTY_UNICODE_STRING : OnEmpty.RETURN_EMPTY_STRING));
            // stack: next SB sep
            generator.storeLocal(sepVar);

            // Each further item is preceded by the separator

            final LabelInfo separatorLoop = methodInfo.placeNewLabel("separatorLoop");

            // Loop entry stack is "next SB". For ("a","b","c") with ",", the builder goes "a" then
            // "a,b" then "a,b,c".
            generator.loadLocal(sepVar);
            generator.invokeInstanceMethod(builderClass, "append", stringClass);

            generator.swap();                                   // stack: SB next
            generator.invokeInstanceMethod(Item.class, stringValueMethod);
            generator.invokeInstanceMethod(builderClass, "append", stringClass);
            
            // perform next() again
            generator.loadLocal(iterVar);
            generator.invokeInstanceMethod(SequenceIterator.class, "next");
            // stack: SB next|null
            generator.dupX1();      // stack: next|null SB next|null
            generator.ifNonNull(separatorLoop.label());

            generator.swap();                                 //stack: SB null
            generator.pop();                    // stack: SB
            // Converts the builder to the required class, String or UnicodeString.
            generator.invokeInstanceMethod(builderClass, builderToStringMethod);

        } else {
            // No separator argument

            generator.swap();           // stack: SB next
            // Loop entry stack is "SB next", and the jump back at the end of the loop must
            // recreate that shape.
            final LabelInfo loop = methodInfo.placeNewLabel("simpleLoop");
            generator.invokeInstanceMethod(Item.class, stringValueMethod);
            generator.invokeInstanceMethod(builderClass, "append", stringClass);

            //stack: SB
            // perform next() again
            generator.loadLocal(iterVar);            // stack: SB iterator
            generator.invokeInstanceMethod(SequenceIterator.class, "next");

            // The dup keeps the item below after the null test, matching the loop entry shape.
            generator.dup();                  // stack: SB next next
            generator.ifNonNull(loop.label());

            generator.pop();
            //stack: SB
            generator.invokeInstanceMethod(builderClass, builderToStringMethod);
            

        }
        // On reaching end, the stack holds a single result of the required class or the onEmpty
        // result.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(iterVar);
    }

}
