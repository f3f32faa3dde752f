// Stand-in for the engine class SymbolicName: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SymbolicName {

    private final StructuredQName name;

    public SymbolicName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses only the name here; Saxon's SymbolicName also compares the component kind.
        return other instanceof SymbolicName && ((SymbolicName) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public static class F extends SymbolicName {

        private final int arity;

        public F(StructuredQName name, int arity) {
            super(name);
            this.arity = arity;
        }

        public int getArity() {
            return arity;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof F && super.equals(other) && ((F) other).arity == arity;
        }

        @Override
        public int hashCode() {
            return super.hashCode() ^ arity;
        }
    }
}
