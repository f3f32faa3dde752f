// Stand-in for the engine class CalendarValue: only what this project calls.
package net.sf.saxon.value;

public abstract class CalendarValue extends AtomicValue {

    public abstract boolean hasTimezone();
}
