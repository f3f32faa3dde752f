/*
 * Decides the posture and sweep of a call-template instruction. It gathers the values of the
 * ordinary and tunnel parameters as operands, adds the context item as a navigating operand when
 * the target template may use it, and applies the general streamability rules to the whole list.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Optionality;

/**
 * Adjunct for call-template instructions
 */
public class CallTemplateAdjunct extends StreamingAdjunct {


    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        CallTemplate inst = (CallTemplate) getExpression();
        ArrayList<Operand> list = new ArrayList<>(10);
        WithParam.gatherOperands(inst, inst.getActualParams(), list);
        WithParam.gatherOperands(inst, inst.getTunnelParams(), list);
        // The target is resolved to its NamedTemplate during analysis so that its context-item
        // declaration can be read.
        NamedTemplate template = (NamedTemplate) inst.getTarget().getActor();
        // If the template declares a context item, then the context item is an operand
        if (template.getContextItemOptionality() == Optionality.PROHIBITED ||
                template.getRequiredContextItemType().isPlainType()) {
            // No context item
        } else {
            ContextItemExpression cie = new ContextItemExpression();
            ExpressionTool.copyLocationInfo(inst, cie);
            // The NAVIGATE role makes the general rules treat the call as navigating from the
            // context item.
            list.add(new Operand(inst, cie, OperandRole.NAVIGATE));
        }
        return Streamability.generalStreamabilityRules(inst, list, contextInfo, reasons);
    }
}
