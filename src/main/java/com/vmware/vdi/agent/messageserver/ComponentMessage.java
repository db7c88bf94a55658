/*
 * A read-only wrapper around a JMS Message that exposes its text, IDs and string properties.
 * getMessageText only works when the message is a TextMessage, and every getter needs the message
 * supplied through the one-argument constructor.
 */
package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.messagesecurity.JMSMessageSecurity;

import javax.jms.Message;
import javax.jms.TextMessage;

public class ComponentMessage {
    private final Message message;

    // No-argument constructor
    public ComponentMessage() {
        this.message = null;
    }

    public ComponentMessage(Message msg) {
        this.message = msg;
    }

    public String getMessageText() throws Exception {
        return ((TextMessage) message).getText();
    }

    public String getJMSMessageId() throws Exception {
        return message.getJMSMessageID();
    }

    public String getJMSCorrelationId() throws Exception {
        return message.getJMSCorrelationID();
    }

    public String getStringProperty(String name) throws Exception {
        // Uses the security helper rather than getStringProperty on the message.
        return JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, name);
    }
}
