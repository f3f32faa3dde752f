package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.gnode.AnyXNodeType;

/**
 * Adjunct class to support streaming of calls to functions with streamability = ascent
 */
public class AscentFunctionCallAdjunct extends StreamingAdjunct {

    /**
     * The call streams only if the result is motionless and not roaming. A grounded result stays
     * grounded. Otherwise the result is climbing if its declared type may contain nodes, and
     * grounded if not.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Callers may pass null. The messages added below then go nowhere.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        OperandArray operands = exp.getOperanda();

        // Treat the first operand as a TRANSMISSION operand
        operands.getOperand(0)
                .setUsage(OperandUsage.TRANSMISSION);
        // but for all other arguments, we analyze the argument independently of the streamability of the function
        for (int i = 1; i < operands.getNumberOfOperands(); i++) {
            operands.getOperand(i)
                    .setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i)
                                                                  .getPrimaryType()));
        }

        // Compute the streamability of the function (on the basis that the first operand is a transmission operand)
        PostureAndSweep result = Streamability.generalStreamabilityRules(exp, operands, contextInfo, reasons);
        // Any consuming or free-ranging sweep makes the call unstreamable.
        if (result.getSweep() != Sweep.MOTIONLESS) {
            reasons.add("The sweep of the function is not motionless");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (result.getPosture() == Posture.ROAMING) {
            reasons.add("The posture of the function is roaming");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (result.getPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        TypeHierarchy typeHierarchy = getConfiguration().getTypeHierarchy();
        // Only a result type that is disjoint from all node kinds counts as grounded. Anything
        // else, such as item()*, is treated as climbing.
        if (typeHierarchy.relationship(target.getResultType()
                                               .getPrimaryType(), AnyXNodeType.getInstance()) != Affinity.DISJOINT) {
            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
