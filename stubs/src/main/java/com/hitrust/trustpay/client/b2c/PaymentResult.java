// Stand-in for the ABC bank client's payment result: decodes the bank's Base64 message
// <MSG><Message><TrxResponse>...</TrxResponse></Message>...</MSG> (GBK text) and reads TrxResponse.
// The bank's signature is not checked.
package com.hitrust.trustpay.client.b2c;

import com.hitrust.trustpay.client.TrxException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Base64;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the one TrxResponse element when it is built. getValue gives the text of a named child of
 * it, null when there is none, and isSuccess holds only for a ReturnCode of 0000.
 */
public class PaymentResult {
	private final Element response;

	public PaymentResult(String msg) throws TrxException {
		if (msg == null)
			throw new TrxException("no message");
		try {
			byte[] bytes = Base64.getDecoder().decode(msg.replaceAll("\\s", ""));
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = reader.read(new StringReader(new String(bytes, Charset.forName("GBK")))).getRootElement();
			Element message = "MSG".equals(root.getName()) ? root.element("Message") : null;
			response = message == null ? null : message.element("TrxResponse");
		} catch (Exception e) {
			throw new TrxException("unreadable message: " + e.getMessage());
		}
		if (response == null)
			throw new TrxException("no MSG/Message/TrxResponse in the message");
	}

	public String getValue(String name) {
		return response.elementText(name);
	}

	public boolean isSuccess() {
		return "0000".equals(getValue("ReturnCode"));
	}
}
