// Stand-in for the engine class RegexIterator: only what this project calls.
package net.sf.saxon.regex;

public interface RegexIterator {

    boolean isMatching();

    int getNumberOfGroups();

    String getRegexGroup(int number);
}
