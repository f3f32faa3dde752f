// Stand-in for the DOM script xmldom/sax.js: an empty placeholder; the stand-in JSTestDriver.js parses with the JDK.
