// Stand-in for the engine class Invalidity: only what this project calls.
package net.sf.saxon.lib;

public interface Invalidity {
    String getMessage();

    int getLineNumber();

    int getColumnNumber();

    String getSystemId();

    String getPublicId();

    int getSchemaPart();

    String getConstraintName();

    String getConstraintClauseNumber();
}
