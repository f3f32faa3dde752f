// Stand-in for the engine class CoercionPlan: only what this project calls.
package net.sf.saxon.type.coercion;

public abstract class CoercionPlan {
}
