// Stand-in for the script src/opt/Merge.js loaded at this path: an empty placeholder; the stand-in JSTestDriver.js does the work.
