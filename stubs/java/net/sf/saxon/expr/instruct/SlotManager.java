// Stand-in for the engine class SlotManager: only what this project calls.
package net.sf.saxon.expr.instruct;

public class SlotManager {

    private int numberOfVariables;

    public SlotManager() {
    }

    public SlotManager(int numberOfVariables) {
        this.numberOfVariables = numberOfVariables;
    }

    public int getNumberOfVariables() {
        return numberOfVariables;
    }
}
