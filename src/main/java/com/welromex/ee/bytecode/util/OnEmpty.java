package com.welromex.ee.bytecode.util;

import java.util.Stack;

import net.sf.saxon.str.EmptyUnicodeString;

public abstract class OnEmpty {

    /**
     * Emits code for the empty case. Apart from UnwindAndJump, each implementation leaves exactly
     * one reference on the stack.
     */
    public abstract void generate(Generator ga);

    /**
     * Return an empty string (without creating any new objects)
     */

    public static final OnEmpty RETURN_EMPTY_STRING = new ReturnEmptyString();

    /**
     * Return an empty unicode string (without creating any new objects)
     */

    public static final OnEmpty RETURN_EMPTY_UNICODE_STRING = new ReturnEmptyUnicodeString();

    /**
     * Return a null object (without creating any new objects)
     */

    public static final OnEmpty RETURN_NULL = new ReturnNull();

    /**
     * Implements the logic for returning an empty string from a method that returns JAVA String objects
     */
    public static class ReturnEmptyString extends OnEmpty {
        @Override
        public void generate(Generator ga) {
            // The literal is a class-file constant, so no new String is created on each execution.
            ga.push("");
        }
    }

    /**
     * Implements the logic for returning an empty unicode string from a method that returns UnicodeString objects
     */
    public static class ReturnEmptyUnicodeString extends OnEmpty {
        @Override
        public void generate(Generator ga) {
            // Resolved by reflection at generation time, so getInstance must be public, static and
            // take no arguments.
            ga.invokeStaticMethod(EmptyUnicodeString.class, "getInstance");
        }
    }

    /**
     * Implements the logic for returning a null object from a method that returns an object
     */
    public static class ReturnNull extends OnEmpty {
        @Override
        public void generate(Generator ga) {
            ga.pushNull();
        }
    }

    /**
     * Implements the logic for aborting the currently calculated method and returning to some
     * previously nested level. All we need to represent this is a label to which control
     * is passed. This may be an external label at the top level, not within the scope of the current
     * method, but it can jump to that point. Equally, for copy expressions, caught errors are used
     * to clear the stack back to the point where it was prior to a copy of an object, but the
     * copy of the object is completely abandoned. Prior to generating the jump to the specified
     * label, a number of values will be popped from the stack.
     */
    public static class UnwindAndJump extends OnEmpty {

        LabelInfo label; // The label to which control is to be passed when clearing the stack
        Stack<Class<?>> theUnwindStack;

        /**
         * Create an UnwindAndJump with a stack to unwind and a target label
         *
         * @param unwindStack The Stack that needs to be unwound
         * @param label       A {@link LabelInfo} indicating the position to which control should pass.
         */

        public UnwindAndJump(Stack<Class<?>> unwindStack, LabelInfo label) {
            // The stack is kept by reference, not copied, so entries the caller adds later are
            // still popped by generate.
            this.label = label;
            theUnwindStack = unwindStack;
        }

        /**
         * Create an UnwindAndJump with a target label and no stack to unwind
         *
         * @param label A {@link LabelInfo} indicating the position to which control should pass.
         */

        public UnwindAndJump(LabelInfo label) {
            this.label = label;
            theUnwindStack = null;
        }

        /**
         * Generate the code that pops the unwind stack's values and jumps to the label.
         *
         * @param ga The Bytecode instruction generator.
         */

        @Override
        public void generate(Generator ga) {
            if (theUnwindStack != null) {

                // Walks from the last entry, which is the top of the operand stack. For example,
                // [Object, long, int] emits pop, pop2, pop.
                for (int i = theUnwindStack.size() - 1; i >= 0; i--) {
                    Class<?> c = theUnwindStack.get(i);
                    // Long and double values take two stack words, so they need pop2. Only the
                    // primitive TYPE classes count; boxed Long or Double values are references and
                    // take one word.
                    if (c == Double.TYPE || c == Long.TYPE) {
                        ga.pop2();
                    } else {
                        ga.pop();
                    }
                }
            }

            ga.goTo(label);
        }

        /**
         * Get the label specifying the target of the jump
         *
         * @return The {@link LabelInfo}
         */

        public LabelInfo getLabel() {
            return label;
        }

        /**
         * Get the unwind stack, creating one if it does not already exist.
         *
         * @return the unwind stack
         */

        public Stack<Class<?>> getUnwindStack() {
            // Creating the stack here means an instance built without one still pops whatever is
            // added through this getter.
            if (theUnwindStack == null) {
                theUnwindStack = new Stack<>();
            }
            return theUnwindStack;
        }
    }

}
