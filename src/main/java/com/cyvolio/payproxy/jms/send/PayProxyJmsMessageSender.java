package com.cyvolio.payproxy.jms.send;

import com.cyvolio.util.Log;

import java.util.ResourceBundle;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;

/**
 * Puts paid pay ids on the bizorderok queue; another program turns each into a bizorderok.
 * Broker and queue come from the jms bundle.
 */
public class PayProxyJmsMessageSender {
	private static Logger log = Log.getLogger();
	private static final ResourceBundle resource = ResourceBundle.getBundle("jms");
	/** Kept open, so that an embedded broker lives as long as the program. */
	private static Connection connection;

	public static synchronized void sendBizorderokByXunleiPayId(String xunleiPayId) throws JMSException {
		if (connection == null) {
			connection = new ActiveMQConnectionFactory(resource.getString("brokerUrl")).createConnection();
			connection.start();
		}
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			MessageProducer producer = session.createProducer(session.createQueue(resource.getString("queueName")));
			producer.send(session.createTextMessage(xunleiPayId));
			log.info("sent xunleiPayId " + xunleiPayId + " to queue " + resource.getString("queueName"));
		} finally {
			session.close();
		}
	}

}
