// Stand-in for the DOM script xmldom/dom-parser.js: an empty placeholder; the stand-in JSTestDriver.js parses with the JDK.
