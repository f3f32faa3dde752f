package com.welromex.js;

/**
 * Holds what the scripts run under Nashorn share with the Java side: the programs that load
 * them set the base URI of the script sources here before the scripts run.
 */
public class JSHelper {

    /**
     * The base URI of the script sources, as a file URI ending in "/", for example
     * "file:///home/user/js/src/". It is null until a program has loaded the scripts.
     */
    public static String jsBase;
}
