package com.welromex.ee.stream;

import net.sf.saxon.regex.RegexIterator;

/**
 * A snapshot of the state of a regex iterator: whether the current substring matches the regular
 * expression, and the captured groups, fixed at the moment the snapshot was taken. It serves a
 * task that runs on another thread while the original iterator moves on.
 */
public class ManualRegexIterator implements RegexIterator {

    private final boolean matching;
    private final String[] groups;

    /**
     * Take a snapshot of a regex iterator
     *
     * @param base the regex iterator, positioned on a substring
     */
    public ManualRegexIterator(RegexIterator base) {
        matching = base.isMatching();
        groups = new String[base.getNumberOfGroups() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = base.getRegexGroup(i);
        }
    }

    @Override
    public boolean isMatching() {
        return matching;
    }

    @Override
    public int getNumberOfGroups() {
        return groups.length - 1;
    }

    @Override
    public String getRegexGroup(int number) {
        return number >= 0 && number < groups.length ? groups[number] : null;
    }
}
