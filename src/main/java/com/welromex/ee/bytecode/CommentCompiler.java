/*
 * Supplies the comment-specific steps inside the shared simple node constructor compilation:
 * checking the content and emitting the node. checkContent calls the XSLT or XQuery static check
 * on Comment, depending on the instruction's origin.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;

/**
 * Compiler for instructions of the class net.sf.saxon.expr.instruct.Comment
 */
public class CommentCompiler extends SimpleNodeConstructorCompiler {

    @Override
    public void checkContent(CompilerService compiler, Expression expression) {
        Comment comment = (Comment) expression;
        final Generator ga = compiler.getCurrentGenerator();
        if (comment.isXSLT()) {
            ga.invokeStaticMethod(Comment.class, "checkContentXSLT", UnicodeString.class);
        } else {
            ga.invokeStaticMethod(Comment.class, "checkContentXQuery", UnicodeString.class);
        }
    }

    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        final Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, Loc.NONE);
        ga.push(0);
        // An Outputter and a UnicodeString must already be on the stack. This pushes a placeholder
        // location and zero properties before calling Outputter.comment.
        ga.invokeInstanceMethod(Outputter.class, "comment", UnicodeString.class, Location.class, int.class);
    }
}
