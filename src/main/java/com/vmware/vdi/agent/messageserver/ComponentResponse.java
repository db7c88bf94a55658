/*
 * Builds an outgoing response: text, correlation ID and string properties are collected, then
 * populateMessage copies them onto a JMS TextMessage. Each instance takes a sequential ID from a
 * shared counter, used only to match log lines. Message text is logged with the listed sensitive
 * XML tags redacted.
 */
package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class ComponentResponse {
    private static final Logger logger = Logger.getLogger(ComponentResponse.class);
    /**
     * An AtomicLong, so instances created concurrently still get distinct IDs, starting from 0.
     */
    private static final AtomicLong idCounter = new AtomicLong(0);
    /**
     * Elements with these tag names are redacted whenever message text is logged.
     */
    private static String[] sensitiveTags = {"FRAMEWORKCHANNELTICKET", "RDSLICENSEDATA", "TICKET", "TOKEN"};
    private String messageText;
    private String correlationId;
    /**
     * Package-private, so code in this package can read it directly.
     */
    String         replyToJmsMsgId; // set by the caller if this sending is a reply
    private boolean async = false;
    /**
     * Maps property name to value. Setting the same name again replaces the earlier value.
     */
    private final HashMap stringProperties = new HashMap();
    private final long id;

    public ComponentResponse() {
        id = idCounter.getAndIncrement();
        if (logger.isTraceEnabled()) {
            logger.trace("ComponentResponse constructor. id="+id);
        }
    }

    /**
     * Only logs; the queued flag is not stored.
     */
    public void setQueued(boolean queued) {
        if (logger.isTraceEnabled()) {
            logger.trace("ComponentResponse setQueued("+(queued ? "true" : "false")+"). id="+id);
        }
    }

    public void setMessageText(String str) {
        if (logger.isTraceEnabled()) {
            logger.trace("ComponentResponse setMessageText. id="+id);
        }
        if (logger.isDebugEnabled()) {
            // Text reaches the debug log only in redacted form.
            logger.debug("Message is " + Redact.renderFlatXml(str, Arrays.asList(sensitiveTags), true));
        }
        messageText = str;
    }

    /**
     * Same as setMessageText, except the text is logged only at trace level.
     */
    public void setMessageTextInTraceMode(String str) {
        if (logger.isTraceEnabled()) {
            logger.trace("ComponentResponse setMessageText. id="+id);
            logger.trace("Message is " + Redact.renderFlatXml(str, Arrays.asList(sensitiveTags), true));
        }
        messageText = str;
    }

    public void setAsync() {
        this.async = true;
    }

    public boolean isAsync() {
        return this.async;
    }

    public void setJMSCorrelationId(String str) {
        this.correlationId = str;
    }

    public void setStringProperty(String name, String value) {
        stringProperties.put(name, value);
    }


    public void setReplyToJMSMsgId(String replyToJmsMsgId) {
        // A null ID is still stored; the error is only logged.
        if (replyToJmsMsgId==null) {
            logger.error("Attempt to set null replyToJMSMsgId");
        } else {
            logger.debug("Reponse directed to:" + replyToJmsMsgId);
        }
        this.replyToJmsMsgId = replyToJmsMsgId;
    }

    protected final void populateMessage(TextMessage msg) throws JMSException {
        if (logger.isTraceEnabled()) {
            logger.trace("ComponentResponse populateMessage. id="+id);
        }

        msg.setText(messageText);

        // HashMap order is unspecified, so properties are set on the message in no fixed order.
        Iterator iter = stringProperties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            msg.setStringProperty((String) e.getKey(), (String) e.getValue());
        }

        // The correlation ID is set only when one was given, so otherwise the message keeps
        // whatever it already held.
        if (correlationId != null) {
            msg.setJMSCorrelationID(correlationId);
        }
    }
}
