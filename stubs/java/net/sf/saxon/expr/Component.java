// Stand-in for the engine class Component: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import java.util.Map;
import java.util.List;
import java.util.ArrayList;

public class Component {

    private Actor actor;
    private Visibility visibility;
    private VisibilityProvenance provenance;
    private StylesheetPackage containingPackage;
    private StylesheetPackage declaringPackage;

    public static Component makeComponent(Actor actor, Visibility visibility, VisibilityProvenance provenance,
                                          StylesheetPackage containingPackage, StylesheetPackage declaringPackage) {
        Component component = new Component();
        component.actor = actor;
        component.visibility = visibility;
        component.provenance = provenance;
        component.containingPackage = containingPackage;
        component.declaringPackage = declaringPackage;
        return component;
    }

    public Actor getActor() {
        return actor;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    private Component baseComponent;

    public Component getBaseComponent() {
        return baseComponent;
    }

    public void setBaseComponent(Component base) {
        baseComponent = base;
    }

    public static class M extends Component {

        private final Mode actor;

        public M(Mode actor) {
            this.actor = actor;
        }

        @Override
        public Mode getActor() {
            return actor;
        }

        private final List<ComponentBinding> componentBindings = new ArrayList<>();

        public List<ComponentBinding> getComponentBindings() {
            return componentBindings;
        }
    }

    /**
     * This stub writes only an id and a vis attribute on a co element and never exports the actor,
     * whereas the engine's export also writes out the component's actor.
     */
    public void export(ExpressionPresenter out, Map<Component, Integer> componentIdMap,
                       Map<StylesheetPackage, Integer> packageIdMap) throws XPathException {
        out.startElement("co");
        out.emitAttribute("id", String.valueOf(componentIdMap.computeIfAbsent(this, c -> componentIdMap.size())));
        out.emitAttribute("vis", String.valueOf(visibility));
        out.endElement();
    }
}
