// Stand-in for the engine class SchemaValidationStatus: only what this project calls.
package net.sf.saxon.type;

public enum SchemaValidationStatus {
    UNVALIDATED, VALIDATING, VALIDATED, INVALID, INCOMPLETE
}
