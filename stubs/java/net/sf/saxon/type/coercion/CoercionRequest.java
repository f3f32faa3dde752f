// Stand-in for the engine class CoercionRequest: only what this project calls.
package net.sf.saxon.type.coercion;

import java.util.function.Supplier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.value.SequenceType;

public class CoercionRequest {

    private final SequenceType requiredType;
    private final Configuration config;
    private final Supplier<RoleDiagnostic> roleSupplier;
    private final Location location;

    public CoercionRequest(SequenceType requiredType, Configuration config, Supplier<RoleDiagnostic> roleSupplier,
                           Location location) {
        this.requiredType = requiredType;
        this.config = config;
        this.roleSupplier = roleSupplier;
        this.location = location;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Supplier<RoleDiagnostic> getRoleSupplier() {
        return roleSupplier;
    }

    public Location getLocation() {
        return location;
    }
}
