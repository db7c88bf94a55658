package com.vmware.vdi.agent.messageserver;

import com.swiftmq.swiftlet.auth.AuthenticationException;
import com.vmware.vdi.commonutils.SAXBuilderFactory;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityKeyStore;

import java.io.StringReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * <code>TopicMessageManager</code> connects to the topics derived from our
 * {@link AgentJmsConfig} and provides methods to read messages received from
 * those topics. It also simplifies the discard of messages.
 */
public class TopicMessageManager extends AbstractJmsConnectionUser
      implements ExceptionListener, MessageListener {

   private static final Logger logger = Logger.getLogger(TopicMessageManager.class);

   private Topic cmsAgentTopic = null;
   private Topic wtsTopic = null;
   private Topic sessionTopic = null;
   private Topic serverTopic = null;

   private TopicSubscriber cmsAgentSubscriber = null;
   private TopicSubscriber wtsSubscriber = null;
   private TopicSubscriber sessionSubscriber = null;
   private TopicSubscriber serverSubscriber = null;

   private String serverDn = null;

   /**
    * Raw queue of javax.jms.Message filled by onMessage on the JMS thread and drained by
    * retrieveMessage or executeTask. It is unbounded, so put never blocks the listener.
    */
   private LinkedBlockingQueue messageQueue = new LinkedBlockingQueue();
   private SAXBuilder saxBuilder = null;

   // delegate for message processing
   private TopicMessageHandler messageHandler = null;

   /**
    * The interface to which message handlers are expected to conform. The
    * handler receives one message at a time wrapped in a
    * {@link ComponentMessage}.
    */
   public interface TopicMessageHandler {
      public void onMessage(ComponentMessage message);
   };


   /**
    * Constructor without a message handler delegate.
    * 
    * @param manager
    *           {@link JmsConnectionManager} owning the JMS connections
    */
   public TopicMessageManager(JmsConnectionManager manager) {
      super(manager);
   }


   /**
    * Constructor providing a message handler delegate.
    * 
    * @param manager
    *           {@link JmsConnectionManager} owning the JMS connections
    * @param handler
    *           handler delegate receiving the messages
    */
   public TopicMessageManager(JmsConnectionManager manager,
         TopicMessageHandler handler) {
      super(manager);
      messageHandler = handler;
   }


   public void onException(JMSException exception) {
      handleException(exception);
   }


   /**
    * Subscribe to the given topic with a message selector for it. Register
    * self explicitly as message listener.
    * 
    * @param topic
    *           the topic to subscribe to
    * @param selector
    *           JMS message selector as per JMS specs, may be null
    * @return the created topic subscriber
    * @throws JMSException
    */
   private TopicSubscriber subscribe(Topic topic, String selector)
         throws JMSException {
      // The third argument is noLocal, so messages published on this same connection are not
      // delivered back to this subscriber.
      TopicSubscriber result =
            getSession().createSubscriber(topic, selector, true);
      result.setMessageListener(this);

      if (logger.isDebugEnabled()) {
         logger.debug("Listening on " + result.getTopic() +
               ", with JMS selector set to: " + selector);
      }

      return result;
   }


   /**
    * Connect to the topic(s) for receiving requests. Called after
    * establishing the session. For each applicable message topic a topic
    * subscriber is registered with <code>this</code> as listener.
    */
   @Override
   public void setup() throws JMSException {

      super.setup();

      // pick up serverDn, serverPoolDn and infrastructure zone from the JMS
      // agent configuration
      AgentJmsConfig config = getManager().getConfig();
      String serverDn = config.getServerDn();
      String poolDn = config.getServerPoolDn();
      String zone = config.getInfrastructureZone();

      // Configure selector with as many filtering criteria as are available
      String sessionTopicSelector = null;
      String sessionTopicName = null;
      boolean isManaged = config.isManaged();
      String cmsAgentTopicName = null;
      // The field copy is what onMessage compares against each incoming ServerDn property. It must
      // be set before any subscriber exists, or early messages would be judged against a null DN.
      this.serverDn = serverDn;

      if (isAsyncSessionsIncluded()) {

         // Common selector fragment for async
         String asyncSelectorFragment =
               "(IncludeAsyncSessions is null or IncludeAsyncSessions = 'true')";

         // An empty pool DN counts as no pool. The server topic is then never created on this
         // branch, because sessionTopicName stays null.
         if (poolDn != null && poolDn.length() > 0) {
            sessionTopicName = poolDn + "." + serverDn;
            // Each clause accepts a message that leaves the property unset, so broadcasts still
            // match. The zone, server DN and pool DN are spliced in unescaped, so a value
            // containing a quote would break the selector syntax.
            sessionTopicSelector =
                  "(InfrastructureZone is null or InfrastructureZone = '" +
                        zone +
                        "') AND (ServerDn is null or ServerDn = '" +
                        serverDn +
                        "') AND " + "(ServerPoolDn is null or ServerPoolDn = '" +
                        poolDn + "') AND " + asyncSelectorFragment;
         }
         else {
            if (isManaged) {
               logger.warn("Configuring topic selector without a valid serverPoolDn");
            }
            // Without a pool, only messages that carry no ServerPoolDn are accepted.
            // Pool-addressed traffic meant for other servers is filtered out by the broker.
            sessionTopicSelector =
                  "(InfrastructureZone is null or InfrastructureZone = '" +
                        zone + "') AND (ServerDn is null or ServerDn = '" +
                        serverDn + "') AND " + "(ServerPoolDn is null) AND " +
                        asyncSelectorFragment;
         }

         // Create wtsTopic + wtsSubscriber (RDSH Sessions)
         wtsTopic = getSession().createTopic("wtsTopic");
         wtsSubscriber = subscribe(wtsTopic, sessionTopicSelector);

         // Create sessionTopic + sessionSubscriber
         sessionTopic = getSession().createTopic("sessiontopic");
         // The session topic is filtered on the async flag only. Server targeting for it falls to
         // the ServerDn check in onMessage.
         sessionSubscriber = subscribe(sessionTopic, asyncSelectorFragment);
      }

      else {
         // On the non-async path the per-server topic is named after the bare server DN. A null DN
         // only logs here, and the null check below then skips the server topic.
         sessionTopicName = serverDn;

         if (sessionTopicName == null) {
            logger.error("No server DN, unable to setup JMS listener");
         }
         
         // Create sessionTopic + sessionSubscriber
         try {
            sessionTopic = getSession().createTopic("sessiontopic");
            // A null selector means every message on the topic is delivered. An authentication
            // refusal is logged and setup continues, leaving sessionSubscriber null.
            sessionSubscriber = subscribe(sessionTopic, null);
         }
         catch (AuthenticationException e) {
            logger.warn("Unable to subscribe to topic " + "sessiontopic" +
                  ": " + e.getMessage());
         }
      }

      // If the topic name is null, skip creating this listener.
      if (sessionTopicName != null) {
         // Create serverTopic + serverTopicSubscriber
         serverTopic = getSession().createTopic(sessionTopicName);
         serverSubscriber = subscribe(serverTopic, null);
         // This repeats the listener registration already done inside subscribe and has no further
         // effect.
         serverSubscriber.setMessageListener(this);
      }

      // Create cmsAgentTopic + cmsAgentSubscriber
      String cmsAgentPrefix = "cmsAgent";
      if (poolDn != null && poolDn.length() > 0) {
         // For example, pool "p1" and server "s1" give "cmsAgent.p1.s1", and with no pool the name
         // is "cmsAgent.s1". A null server DN is appended as the text "null".
         cmsAgentTopicName = cmsAgentPrefix + "." + poolDn + "." + serverDn;
      }
      else {
         cmsAgentTopicName = cmsAgentPrefix + "." + serverDn;
      }

      try {
         cmsAgentTopic = getSession().createTopic(cmsAgentTopicName);
         cmsAgentSubscriber = subscribe(cmsAgentTopic, null);
      }
      catch (AuthenticationException e) {
         logger.warn("Unable to subscribe to topic " + cmsAgentTopicName +
               ": " + e.getMessage());
      }
   }


   /**
    * Closes subscribers, then tears down the inherited JMS resources.
    */
   @Override
   public void teardown() throws JMSException {

      // Each subscriber is optional because setup may have skipped it or failed part way. The
      // finally block makes sure the inherited resources are released even if a close throws.
      try {

         if (wtsSubscriber != null) {
            wtsSubscriber.close();
            wtsSubscriber = null;
         }

         if (sessionSubscriber != null) {
            sessionSubscriber.close();
            sessionSubscriber = null;
         }

         if (serverSubscriber != null) {
            serverSubscriber.close();
            serverSubscriber = null;
         }

         if (cmsAgentSubscriber != null) {
            cmsAgentSubscriber.close();
            cmsAgentSubscriber = null;
         }
      }
      finally {
         super.teardown();
      }
   }


   /**
    * Utility method for retrieving the ID element from an XML request.
    * 
    * @param message
    *           received message, expected to be of TextMessage kind
    * @return The request ID as a string.
    * @throws Exception
    *            Instantiation of the {@link SAXBuilder} parser failed, the
    *            expected field was missing, or the XML was malformed.
    */
   private String extractRequestId(Message message) throws Exception {

      // The parser is created lazily and reused. Its only caller runs from onMessage.
      if (saxBuilder == null) {
         saxBuilder = SAXBuilderFactory.create();
      }

      if (!(message instanceof TextMessage)) {
         throw new Exception("Received message is not a TextMessage");
      }

      String request = ((TextMessage)message).getText();
      if (request == null) {
         throw new Exception("Received message did not contain any text");
      }

      Document document;
      try {
         document = saxBuilder.build(new InputSource(new StringReader(request)));
      }
      catch (Exception e) {
         logger.error("Unable to process malformed XML - " + e.getMessage());
         // The failure is logged and then rethrown, so the caller still sees the parse error.
         throw e;
      }

      Element root = document.getRootElement();
      Element idElement = root.getChild("ID");
      if (idElement == null) {
         throw new Exception("No ID element present in request");
      }

      // If ID is present but empty, the result is an empty string, not an error.
      return idElement.getText();
   }


   /**
    * Enqueues the received message unless it is rejected. The message may 
    * come from any of the topics connected to. Run by JMS runtime.
    * If {@link #messageHandler} is set, reschedules {@link #executeTask()}
    * to process the message immediately.
    */
   public void onMessage(javax.jms.Message message) {

      try {
         if (logger.isTraceEnabled())
            logger.trace("TopicMessageManager received message: " + message);

         // Reject if intended for another server
         String targetServerDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(
               message, "ServerDn");
         // A missing or empty ServerDn means the message is for every server. The comparison
         // ignores case, so a DN that differs only in case is still accepted.
         if (targetServerDn != null &&
               targetServerDn.length() > 0 &&
               !targetServerDn.equalsIgnoreCase(serverDn)) {
            logger.trace("Rejecting message intended for " + targetServerDn);
            return;
         }

         if (isMessageSecurityEnabled()) {
            // CmsDesktopAgentConfig messages on a non-DaaS agent must be signed by the CSMS
            // identity. Every other message is checked against the broker identity.
            if (!getManager().getConfig().isDaaSAgent() && 
                  ((message.getJMSType() != null) && "CmsDesktopAgentConfig".equalsIgnoreCase(message.getJMSType()))) {
               
               if (!JMSMessageSecurity.validateAndCheckWithHandler(message,
                     Identity.IdentityType.CSMS.toString(),
                     getManager().getAgentMessageSecurityHandler())) {
                  logger.error("Message validation failed, ignoring.");
                  return;
               }
            }
            else {
               if (!JMSMessageSecurity.validateAndCheckWithHandler(message,
                     MessageSecurityKeyStore.BrokerIdentity.toString(),
                     getManager().getAgentMessageSecurityHandler())) {
                  logger.error("Message validation failed, ignoring.");
                  return;
               }
            }

            // Decrypt if needed
            JMSMessageSecurity.decryptIfNeeded(
                  message,
                  getManager().getAgentMessageSecurityHandler().
                        getKeyStore().getMyPrivateEncryptionKey());
         }

         String messageID = message.getJMSMessageID();
         // The reply-to destination and the sender's public key are stored under the JMS message
         // ID. TopicMessageResponder later looks both up by the same ID when it sends the
         // response, and removes them.
         if (messageID != null) {
            Destination destination = message.getJMSReplyTo();
            if (destination != null) {
               getManager().getDestinationMap().put(messageID, destination);
            }
            if (isMessageSecurityEnabled() &&
                  JMSMessageSecurity.hasPublicEncryptionKeyAttached(message)) {
               // Store the incoming public encryption key for the response
               getManager().getEncryptionMap().put(
                     messageID,
                     JMSMessageSecurity.extractPublicEncryptionKey(message));
            }
         }

         // Short-circuit interception of specific JMS messages
         String jmsType = message.getJMSType();
         // These two types are handled inline on the listener thread and are never queued, so
         // handlers never see them.
         if ("ReconfigureThumbprints".equalsIgnoreCase(jmsType)) {
            handleReconfigureThumbprints(message);
            return;
         }
         else if ("CycleJmsCertificate".equalsIgnoreCase(jmsType)) {
            handleCycleCertificate(message);
            return;
         }

         // Put cannot block here because the queue is unbounded.
         messageQueue.put(message);

         // With a message handler set, schedule immediate processing of the
         // message
         if (messageHandler != null) {
            scheduleNow();
         }
      }
      catch (Exception exception) {
         // Every failure is swallowed at debug level, so a message that throws during processing
         // is dropped without reaching the queue.
         logger.debug("Unable to process incoming message", exception);
      }
   }


   /**
    * Polls the message queue for a message, five seconds at a time, until a
    * message arrives or the user is finished.
    * 
    * @return Next message ready for processing, wrapped in a
    *         {@link ComponentMessage}.
    * @throws InterruptedException
    *            Interrupted while waiting, or shutting down.
    */
   public ComponentMessage retrieveMessage() throws InterruptedException {
      Message result = null;
      // The 5 second poll timeout bounds how long shutdown waits to be noticed. A message polled
      // just as the user finishes is still dropped by the check below.
      while (result == null && isFinished() == false) {
         result = (Message)messageQueue.poll(5, TimeUnit.SECONDS);
      }

      if (isFinished()) {
         throw new InterruptedException("shutting down");
      }

      return new ComponentMessage(result);
   }


   public void discardMessage(String msgID) {
      try {
         getManager().getDestinationMap().remove(msgID);
         getManager().getEncryptionMap().remove(msgID);
      }
      catch (Exception e) {
         logger.error("Attempt to remove unknown message.");
      }
   }


   /**
    * Processes the next queued message via the message handler delegate, if
    * one is set.
    * 
    * @return 0 to be called again as soon as possible while messages remain
    *         queued, -1 otherwise
    */
   @Override
   public long executeTask() throws Exception {
      // Returning -1 means do not reschedule, and 0 means run again with no delay. Only one
      // message is handled per call.
      long result = -1;

      // With a message handler available, process the next message if any is
      // available. If further messages are in the queue then arrange that we
      // get called back as soon as possible.
      TopicMessageHandler tmh = messageHandler;
      if (tmh != null) {
         logger.trace("Checking for message");
         Message message = (Message)messageQueue.poll();
         if (message == null) {
            logger.trace("No message in queue.");
         }
         else {
            ComponentMessage msg = new ComponentMessage(message);
            tmh.onMessage(msg);
         }

         if (!messageQueue.isEmpty()) {
            // schedule again with min delay
            result = 0;
         }
      }
      else {
         logger.trace("No message handler defined, will not schedule another task");
      }

      return result;
   }


   public void setMessageHandler(TopicMessageHandler handler) {
      messageHandler = handler;
   }


   // Reconfigure certificate thumbprint
   private void handleReconfigureThumbprints(Message message) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug("Handling reconfigure thumbprints request");
      }
      try {
         if (message instanceof TextMessage) {
            String thumbprints = ((TextMessage)message).getText();
            if (logger.isTraceEnabled()) {
               logger.trace("Received thumbprints: " + thumbprints);
            }

            // Get the thumbprints from the message, and update our
            // configuration
            getManager().getConfig().setBrokerSSLCertificateThumbprint(
                  thumbprints);
         }
         else {
            logger.error("Unexpected message type received for ReconfigureThumbprints");
         }
      }
      finally {
         // The map entries created in onMessage are always removed, because this request never
         // gets a reply.
         discardMessage(message.getJMSMessageID());
      }

   }


   // Cycle the JMS certificate
   private void handleCycleCertificate(Message message) throws JMSException {
      if (logger.isDebugEnabled()) {
         logger.debug("Handling cycle certificate request");
      }
      try {
         // This is special case: no need to enqueue it for executeTask()
         AgentCertificateGeneration certificateGeneration =
               (AgentCertificateGeneration)getManager().getJmsConnectionUser(
                     AgentCertificateGeneration.class);

         if (certificateGeneration == null) {
            logger.error("Failed to obtain agent certificate generator");
         }
         else {
            certificateGeneration.cycleCertificate();
         }

         TopicMessageResponder responder =
               (TopicMessageResponder)getManager().getJmsConnectionUser(
                     TopicMessageResponder.class);
         if (responder == null) {
            logger.error("Failed to obtain topic responder");
         }
         else {
            // Build the response
            String requestID = extractRequestId(message);
            ComponentResponse response = new ComponentResponse();
            response.setReplyToJMSMsgId(message.getJMSMessageID());

            AgentJmsConfig config = getManager().getConfig();
            String serverDn = config.getServerDn();
            String poolDn = config.getServerPoolDn();
            String dnsName = config.getServerDnsName();
            StringBuilder builder = new StringBuilder();
            builder.append("<?xml version=\"1.0\"?>");
            builder.append("<TERMINALRESPONSE>");
            // Values are concatenated without XML escaping, and a null config value is written as
            // the text "null".
            builder.append("   <ID>" + requestID + "</ID>");
            builder.append("   <SERVERDN>" + serverDn +
                  "</SERVERDN>");
            builder.append("   <SERVERPOOLDN>" + poolDn +
                  "</SERVERPOOLDN>");
            builder.append("   <SERVERDNSNAME>" +
                  dnsName + "</SERVERDNSNAME>");
            builder.append("</TERMINALRESPONSE>");

            response.setMessageText(builder.toString());
            responder.putMessage(response);
         }
      }
      catch (InterruptedException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Interrupted while adding response message to responder");
         }
      }
      catch (Exception e) {
         logger.error("Failed to add response message to responder:" +
               e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to add response message to responder:" +
                  e.getMessage(), e);
         }
         // The mapping is discarded only on failure. On success, the responder removes it after
         // publishing.
         discardMessage(message.getJMSMessageID());
      }
   }


   protected boolean isAsyncSessionsIncluded() {
      return true;
   }


   protected boolean isMessageSecurityEnabled() {
      return true;
   }
}
