// Stand-in for the DOM script xmldom/sax2.js: an empty placeholder; the stand-in JSTestDriver.js parses with the JDK.
