package com.welromex.ee.bytecode.util;

/**
 * MessageFromStack is an implementation of a {@link MessageBuilder} that assumes that
 * a message (String) object is already lying on the stack, so no further Bytecode
 * is needed to build the message.
 */
public class MessageFromStack implements MessageBuilder {

    /**
     * Stateless, so one shared instance serves every caller, and the private constructor keeps it
     * the only one.
     */
    private static final MessageFromStack THE_INSTANCE = new MessageFromStack();

    public static MessageFromStack getInstance() {
        return THE_INSTANCE;
    }

    private MessageFromStack() {
    }

    /**
     * Generate the Bytecode for an error message
     */
    @Override
    public void generateErrorMessage() {
        // Stack is already in correct configuration

    }

}
