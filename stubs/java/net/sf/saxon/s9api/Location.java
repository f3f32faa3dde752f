// Stand-in for the engine class Location: only what this project calls.
package net.sf.saxon.s9api;

import javax.xml.transform.SourceLocator;

import org.xml.sax.Locator;

public interface Location extends SourceLocator, Locator {

    Location saveLocation();
}
