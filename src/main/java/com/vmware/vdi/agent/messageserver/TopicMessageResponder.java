package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityEncryptionKey;

import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * <code>TopicMessageResponder</code> publishes queued
 * {@link ComponentResponse}s to the reply-to destinations recorded for the
 * requests received by {@link TopicMessageManager}.
 * 
 * Internally utilises a {@link LinkedBlockingQueue} of
 * {@link ComponentResponse}, sent in queue order.
 */

public class TopicMessageResponder extends AbstractJmsConnectionUser
      implements ExceptionListener {

   private static Logger logger =
         Logger.getLogger(TopicMessageResponder.class);

   private TopicPublisher publisher = null;
   private LinkedBlockingQueue responseQueue = new LinkedBlockingQueue();


   /**
    * Constructor parented by an instance of {@link JmsConnectionManager}.
    * 
    * @param manager
    *           manager of the JMS connections
    */
   public TopicMessageResponder(JmsConnectionManager manager) {
      super(manager);
   }


   /**
    * Report on JMS exception which may have occurred while working with
    * <code>this</code>.
    * 
    * @param exception
    */
   public void onException(JMSException exception) {
      handleException(exception);
   }


   /**
    * Build on the connection to JMS server established in the setup() of
    * {@link AbstractJmsConnectionUser}.
    */
   @Override
   public void setup() throws JMSException {
      super.setup();

      // create an unnamed, i.e. anonymous-destination publisher for
      // reuse across multiple calls.
      publisher = getSession().createPublisher(null);
      // Responses are sent non-persistent, so a broker restart loses any that are still in
      // transit.
      publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      logger.debug("JMS Initialised");
   }


   /**
    * Clean up {@link #publisher} as needed, then tear down the inherited JMS
    * resources.
    */
   @Override
   public void teardown() throws JMSException {

      try {
         if (publisher != null) {
            publisher.close();
            publisher = null;
         }
      }
      finally {
         super.teardown();
      }
   }


   /**
    * Sends the next queued response message, keeping queue ordering.
    * 
    * @return 0 to be called again as soon as possible while responses remain
    *         queued, -1 otherwise
    */
   @Override
   public long executeTask() throws Exception {

      // Readiness is checked again inside the try, and responses are only taken off the queue
      // while the connection is ready. Otherwise they stay queued for a later run.
      if (isReady()) {
         try {

            if (isReady()) {
               logger.trace("Checking for response message");
               ComponentResponse response =
                     (ComponentResponse)responseQueue.poll();
               if (response == null) {
                  logger.trace("No Response message in queue.");
               }
               else {
                  // The queued flag is cleared when the response is taken off the queue.
                  // putMessage sets it again if the send fails.
                  response.setQueued(false);
                  logger.trace("Response message ready");
                  String msgId = response.replyToJmsMsgId;
                  // A response without a message ID is dropped without being requeued, since there
                  // is no destination to look up.
                  if (msgId == null) {
                     logger.error("Message missing message ID - response destination unknown");
                  }
                  else {
                     try {
                        TextMessage message =
                              getSession().createTextMessage();
                        getManager().addHeadersToOutgoingMessage(message);
                        response.populateMessage(message);

                        // The destination and the key stay mapped until the send is done, so a
                        // response requeued after a failed send finds them again on retry.
                        Destination topic = (Destination)
                              getManager().getDestinationMap().get(msgId);

                        // fetch the encryption key if we're checking message
                        // security
                        MessageSecurityEncryptionKey enc = null;
                        if (isMessageSecurityEnabled()) {
                           enc = (MessageSecurityEncryptionKey)
                                 getManager().getEncryptionMap().get(msgId);
                        }

                        if (topic == null) {
                           logger.error("Failed to resolve destination for msgid " +
                                 msgId);
                           getManager().getEncryptionMap().remove(msgId);
                        }
                        else {
                           try {
                              // set the destination before encryption and
                              // signing
                              message.setJMSDestination(topic);

                              // Encrypt the message first if needed
                              if (enc != null) {
                                 // Encryption uses the requester's own public key, and only when
                                 // the request attached one.
                                 JMSMessageSecurity.encrypt(message, enc);
                              }

                              if (isMessageSecurityEnabled()) {
                                 // Put the public encryption key in the
                                 // message for the server to decrypt.
                                 JMSMessageSecurity.addPublicEncryptionKey(
                                       message,
                                       getManager().getAgentMessageSecurityHandler().
                                             getKeyStore());

                                 // Sign the message; make sure this is done
                                 // after encryption, setting destination as
                                 // per above
                                 JMSMessageSecurity.signWithHandler(
                                       message,
                                       getManager().getAgentMessageSecurityHandler());
                              }

                              // The cast assumes the reply-to destination is a Topic. A queue
                              // destination would throw ClassCastException, which the outer catch
                              // requeues and rethrows.
                              publisher.publish((Topic)topic, message);

                              logger.debug("Response sent.");
                           }
                           catch (InvalidDestinationException e) {
                              logger.debug("Message discarded as topic not found.");
                           }
                           catch (JMSException e) {
                              // the broker reports a missing topic only
                              // through the exception text
                              String errorText = e.getMessage();

                              // A null message text causes a NullPointerException here, which is
                              // requeued and rethrown.
                              if (errorText.indexOf("unknown") >= 0 ||
                                    errorText.indexOf("does not exist!") >= 0) {
                                 logger.debug("Message discarded as topic not found.");
                              }
                              else if (errorText.contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                                 logger.debug("Message discarded as topic not found.");
                              }
                              else {
                                 // unexpected, fall to next catch block
                                 throw e;
                              }
                           }
                           // The response is sent or discarded, so its entries are taken out.
                           getManager().getDestinationMap().remove(msgId);
                           getManager().getEncryptionMap().remove(msgId);

                        }
                     }
                     catch (Exception e) {
                        logger.debug("Requeuing message after JMS failure");
                        putMessage(response);
                        // The response is requeued at the tail, so a send failure does not
                        // preserve queue order.
                        throw e;
                     }
                  }
               }

            }
         }
         catch (InterruptedException e) {
            logger.debug("TopicMessageResponder interrupted");
         }
      }

      if (responseQueue.isEmpty()) {
         return -1;
      }
      else {
         // 0 asks for an immediate rerun while responses remain, and -1 stops scheduling until
         // putMessage calls scheduleNow.
         return 0;
      }
   }


   /**
    * Utility method for use from various processing classes before handing
    * a response over to this. Behaves like a producer in the producer-consumer
    * situation.
    */
   public void putMessage(ComponentResponse cr) throws Exception {
      // The flag is set before adding to the queue, so a concurrent executeTask that takes the
      // response clears it after.
      cr.setQueued(true);
      responseQueue.add(cr);
      scheduleNow();
   }


   public int getQueueSize() {
      return responseQueue.size();
   }


   public void discardMessage(ComponentResponse cr) {
      discardMessage(cr.replyToJmsMsgId);
   }


   public void discardMessage(String msgID) {
      try {
         if (logger.isTraceEnabled()) {
            logger.trace("Discarding message " + msgID + " from queue");
         }

         getManager().getDestinationMap().remove(msgID);
         getManager().getEncryptionMap().remove(msgID);
      }
      catch (Exception e) {
         logger.error("Attempt to remove unknown message.");
      }
   }


   protected boolean isMessageSecurityEnabled() {
      return true;
   }
}
