// Stand-in for the driver script JSTestDriver.js: runs the stylesheet with the JDK's XSLT processor (javax.xml.transform).
var JSTestDriver = (function () {
    var TransformerFactory = Java.type("javax.xml.transform.TransformerFactory");
    var StreamSource = Java.type("javax.xml.transform.stream.StreamSource");
    var StreamResult = Java.type("javax.xml.transform.stream.StreamResult");
    var File = Java.type("java.io.File");
    // Parameters, function arguments and redirections last for one run; collections last until cleared.
    var run = {}, collections = {}, jsBase;
    return {
        reset: function () { run = {params: {}, args: [], redirections: {}}; },
        setJSBase: function (base) { jsBase = base; },
        setParameter: function (options, name, value, type, scope) { run.params[name] = value; },
        setInitialFunction: function (options, name) { run.initialFunction = name; },
        setFunctionArg: function (options, argNr, index, value, type) {
            (run.args[argNr] = run.args[argNr] || [])[index] = {value: value, type: type};
        },
        setRedirection: function (uri, path) { run.redirections[uri] = path; },
        clearCollection: function (uri) { collections[uri] = []; },
        addCollectionEntry: function (uri, content) {
            if (content != null) collections[uri].push(content);
        },
        transform: function (options) {
            if (run.initialFunction || options.initialTemplate
                    || (options.initialMode && options.initialMode != "#unnamed")) {
                throw new Error("The JDK's XSLT processor starts only at the source document, in the unnamed mode");
            }
            try {
                var transformer = TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(new File(options.stylesheetFileName)));
                for (var name in run.params) {
                    transformer.setParameter(name, run.params[name]);
                }
                transformer.setURIResolver(function (href, base) {
                    var path = run.redirections[href] || run.redirections[new java.net.URI(base).resolve(href)];
                    return path ? new StreamSource(new File(path)) : null;
                });
                var source = options.sourceText != null
                    ? new StreamSource(new java.io.StringReader(options.sourceText), options.sourceLocation)
                    : new StreamSource(options.sourceLocation);
                var out = new java.io.StringWriter();
                options.resultDocuments = {}; // XSLT 1.0 writes no secondary result documents
                transformer.transform(source, new StreamResult(out));
            } catch (e) {
                // An error of the XSLT processor goes on as a JavaScript error, which the caller reports.
                throw new Error(e.message);
            }
            options.principalResult = String(out);
            print(options.principalResult);
            return options.principalResult;
        },
        getPrincipalResult: function (options, types, values) {
            types.add("string");
            values.add(options.principalResult);
        }
    };
})();
