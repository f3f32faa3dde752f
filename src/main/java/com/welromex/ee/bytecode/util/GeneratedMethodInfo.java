package com.welromex.ee.bytecode.util;

import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * This is a wrapper for a Generator. It contains the various fields and method objects required to generate Bytecode
 * for a single generated method.
 */
public class GeneratedMethodInfo {

    // Is this being run in debug mode
    public boolean debug;

    private static class ContextVariableInfo {
        int contextVariablePosition;
        boolean contextIsArgument;
    }

    private static class OutputterInfo {
        int outputterPosition;
    }

    /**
     * Stack to hold the allocated method local for the context variable (so that
     * internal classes don't have to)
     */
    private final Stack<ContextVariableInfo> contextVariableStack = new Stack<>();

    /**
     * Stack to hold the allocated method local for the outputter (so that
     * internal classes don't have to)
     */
    private final Stack<OutputterInfo> outputterStack = new Stack<>();

    /**
     * A Set containing all the labels defined in this method. Every label that is used must have been
     * marked by the time {@link #checkLabels()} is called.
     */
    public Set<LabelInfo> labelMap = new HashSet<>();

    /**
     * The current Bytecode generator to which instructions for this method are sent.
     */
    public Generator currentGenerator;

    /**
     * The label marking the start of the current tail call "loop", that is, the loop of repeated nested calls.
     * Used as the target of tail-call branches; null if no such loop is set up.
     */
    private LabelInfo tailCallLabel = null;


    /**
     * A List of slot-numbers, their classes and whether or not they are in use
     */
    public List<LocalSlotInfo> slotList = new ArrayList<>(20);

    /**
     * The Stack used to nest labels when we are in the body of an xsl:iterate
     */
    private final Stack<LabelInfo> xslIterateLoopLabelStack = new Stack<>();
    private final Stack<LabelInfo> xslIterateBreakLabelStack = new Stack<>();

    /**
     * Each push must be matched by a pop when the nested scope ends, because the getters always
     * read the innermost entry.
     */
    public void pushContextVariableInfo(int position, boolean isArgument) {
        ContextVariableInfo info = new ContextVariableInfo();
        info.contextVariablePosition = position;
        info.contextIsArgument = isArgument;
        contextVariableStack.push(info);
    }
    public void pushOutputterInfo(int position) {
        OutputterInfo info = new OutputterInfo();
        info.outputterPosition = position;
        outputterStack.push(info);
    }

    public void popContextVariableInfo() {
        contextVariableStack.pop();
    }
    public void popOutputterInfo() {
        outputterStack.pop();
    }

    /**
     * Throws EmptyStackException if nothing has been pushed.
     */
    public int getContextVariablePosition() { return contextVariableStack.peek().contextVariablePosition; }
    public int getOutputterPosition() { return outputterStack.peek().outputterPosition; }
    /**
     * Unlike the other getters, this reads the bottom (outermost) entry, not the top. A position
     * of -1 there means there is no outputter. An empty stack throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isOutputterInitialized() {
        OutputterInfo oinfo = outputterStack.get(0);
        return oinfo.outputterPosition != -1; }

    public boolean isContextVariableAnArgument()
    {
        return contextVariableStack.peek().contextIsArgument;
    }

    public Generator getCurrentGenerator()
    {
        return this.currentGenerator;
    }

    /**
     * Create a new Label with the specified name. Used as a place to go to
     *
     * @param name The Label name
     * @return A LabelInfo object
     */
    public LabelInfo newLabel(String name) {
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.name = name;
        labelInfo.theLabel = new NamedLabel();
        labelInfo.theLabel.setName(name);

        labelMap.add(labelInfo);

        return labelInfo;
    }

    /**
     * Places the Label at this point in the bytecode
     *
     * @param labelInfo The LabelInfo object to be placed
     */
    public void placeLabel(LabelInfo labelInfo) {
        // A label may be marked only once; a second mark would give one branch target two
        // positions.
        if (labelInfo.isMarked) {
            throw new AssertionError("The Label: " + labelInfo.name + " has already been marked");
        }
        labelInfo.isMarked = true;
        currentGenerator.mark(labelInfo.theLabel);
        // The trace call is emitted after the label, so in debug mode a branch to this label also
        // runs the trace.
        generateTracePoint(labelInfo.name);
    }

    /**
     * Create a new Label and place it at this point in the bytecode
     *
     * @param name The Label name
     * @return A LabelInfo object
     */
    public LabelInfo placeNewLabel(String name) {
        LabelInfo label = newLabel(name);
        placeLabel(label);
        return label;
    }


    /**
     * Checks that every used Label has been placed in the bytecode.
     */
    public void checkLabels() {
        // Only labels created through newLabel are checked. A label that was never used may stay
        // unmarked.
        for (LabelInfo labelInfo : labelMap) {
            if (labelInfo.isUsed() && !labelInfo.isMarked) {
                throw new AssertionError("The Label: " + labelInfo.name + " has been used but not marked");
            }
        }
    }

    /**
     * Get the Label stack for xsl:iterate. This stack holds any nested labels
     *
     * @return A Stack of LabelInfo objects
     */

    public Stack<LabelInfo> getXslIterateLoopLabelStack() {
        return xslIterateLoopLabelStack;
    }

    /**
     * Get the "break out of loop" Label stack for xsl:iterate. This stack holds any nested labels
     *
     * @return A Stack of LabelInfo objects
     */

    public Stack<LabelInfo> getXslIterateBreakLabelStack() {
        return xslIterateBreakLabelStack;
    }

    /**
     * Allocate (or re-allocate) a slot number
     *
     * @param theClass The class to which the slot number is to be allocated
     * @return The slot number
     */
    public int allocateLocal(Class<?> theClass) {
        int t;

        // First try to find an unused slot with the same class
        for (LocalSlotInfo slot : slotList) {
            // Slots are matched by exact class identity, so a free slot of a subclass or
            // superclass is never reused. This keeps each slot's local type fixed.
            if (slot.theClass == theClass && !slot.inUse) {
                slot.inUse = true;
                return slot.slotNumber;
            }
        }

        // Failed to find an unused slot, so we have to create a new one
        t = currentGenerator.newLocal(Type.getType(theClass));

        // The new slot is recorded as in use, so later allocations skip it until it is released.
        LocalSlotInfo slot = new LocalSlotInfo();
        slot.theClass = theClass;
        slot.inUse = true;
        slot.slotNumber = t;
        slotList.add(slot);

        return t;
    }

    /**
     * Releases a slot (meaning it can be re-allocated)
     *
     * @param slotNumber The slot number to be released
     */
    public void releaseLocal(int slotNumber) {
        // A slot number not in slotList is ignored, and releasing a slot that is already free
        // changes nothing.
        for (LocalSlotInfo slot : slotList) {
            // Find the slot for the slot number passed to us
            if (slot.slotNumber == slotNumber) {
                slot.inUse = false;
                return;
            }
        }
    }

    private void generateTracePoint(String labelName) {
        if (debug) {
            // tracePoint is a static counter, so every trace point gets a distinct number, shared
            // across all GeneratedMethodInfo instances.
            currentGenerator.push(CompilerService.tracePoint++);
            currentGenerator.invokeStaticMethod(ByteCodeTrace.class, "trace", Integer.TYPE);
        }
    }

    /**
     * Set the label that starts the current tail call "loop", that is, the loop of repeated nested calls
     * @param label The Label object that is the target of any tail-call branches
     */

    public void setTailCallLabel(LabelInfo label) {
        this.tailCallLabel = label;
    }

    /**
     * Returns null until setTailCallLabel has been called.
     */
    public LabelInfo getTailCallLabel() {
        return this.tailCallLabel;
    }

    /**
     * Bookkeeping for one local slot; slotNumber is the index returned by Generator.newLocal.
     */
    public static class LocalSlotInfo {
        public int slotNumber;
        public Class theClass;
        boolean inUse;

    }



}
