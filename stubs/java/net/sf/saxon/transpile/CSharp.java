// Stand-in for the engine class CSharp: only what this project calls.
package net.sf.saxon.transpile;

public class CSharp {
    public static void emitCode(String code) {
    }

    public static <T> T methodRef(T function) {
        return function;
    }

    public static <T> T constructorRef(T function, int arity) {
        return function;
    }
}
