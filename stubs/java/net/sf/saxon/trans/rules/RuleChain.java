// Stand-in for the engine class RuleChain: only what this project calls.
package net.sf.saxon.trans.rules;

public class RuleChain {

    private Rule head;
    public Object optimizationData;

    public RuleChain(Rule head) {
        this.head = head;
    }

    public Rule head() {
        return head;
    }

    public void setHead(Rule head) {
        this.head = head;
    }

    public int getLength() {
        int n = 0;
        for (Rule r = head; r != null; r = r.getNext()) {
            n++;
        }
        return n;
    }

    public boolean hasOptimizationData() {
        return optimizationData != null;
    }
}
