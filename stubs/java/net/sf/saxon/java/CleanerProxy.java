// Stand-in for the engine class CleanerProxy: only what this project calls.
package net.sf.saxon.java;

public class CleanerProxy {

    public interface CleanableProxy {
        void clean();
    }
}
