// Stand-in for the engine class Choose: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.elab.BooleanEvaluator;
import net.sf.saxon.expr.parser.ExpressionTool;

/**
 * Pairs each condition with an action by index; the evaluators take a fresh effective boolean
 * value from each condition's iterate on every call, and operands lists condition, action,
 * condition, action.
 */
public class Choose extends Expression {

    private final Operand[] conditions;
    private final Operand[] actions;

    public Choose(Expression[] conditions, Expression[] actions) {
        this.conditions = new Operand[conditions.length];
        this.actions = new Operand[actions.length];
        for (int i = 0; i < conditions.length; i++) {
            this.conditions[i] = new Operand(this, conditions[i], OperandRole.INSPECT);
            this.actions[i] = new Operand(this, actions[i], OperandRole.SAME_FOCUS_ACTION);
        }
    }

    public Expression[] getConditions() {
        return Arrays.stream(conditions).map(Operand::getChildExpression).toArray(Expression[]::new);
    }

    public Expression[] getActions() {
        return Arrays.stream(actions).map(Operand::getChildExpression).toArray(Expression[]::new);
    }

    public int size() {
        return conditions.length;
    }

    public Expression getAction(int i) {
        return actions[i].getChildExpression();
    }

    public Iterable<Operand> conditions() {
        return Arrays.asList(conditions);
    }

    public BooleanEvaluator[] getConditionEvaluators() {
        BooleanEvaluator[] evaluators = new BooleanEvaluator[conditions.length];
        for (int i = 0; i < conditions.length; i++) {
            Expression condition = conditions[i].getChildExpression();
            evaluators[i] = context -> ExpressionTool.effectiveBooleanValue(condition.iterate(context));
        }
        return evaluators;
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>();
        for (int i = 0; i < conditions.length; i++) {
            list.add(conditions[i]);
            list.add(actions[i]);
        }
        return list;
    }
}
