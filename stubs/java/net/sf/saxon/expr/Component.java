// Stand-in for the engine class Component: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;

public class Component {

    private UserFunction actor;
    private Visibility visibility;
    private VisibilityProvenance provenance;
    private StylesheetPackage containingPackage;
    private StylesheetPackage declaringPackage;

    public static Component makeComponent(UserFunction actor, Visibility visibility, VisibilityProvenance provenance,
                                          StylesheetPackage containingPackage, StylesheetPackage declaringPackage) {
        Component component = new Component();
        component.actor = actor;
        component.visibility = visibility;
        component.provenance = provenance;
        component.containingPackage = containingPackage;
        component.declaringPackage = declaringPackage;
        return component;
    }

    public static class M extends Component {

        private final Mode actor;

        public M(Mode actor) {
            this.actor = actor;
        }

        public Mode getActor() {
            return actor;
        }
    }
}
