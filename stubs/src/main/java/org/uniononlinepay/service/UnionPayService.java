// Stand-in for UnionPay's gateway client, with the gateway itself as a plain stand-in in this JVM: it
// keeps the orders it accepted (orderId -> txnAmt) and answers each request from its faceFileName.
// The front address it hands to the browser is a constant; the stand-in gateway has no page there.
package org.uniononlinepay.service;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.uniononlinepay.dictonary.CustomerInfo;
import org.uniononlinepay.dictonary.UnionDataDictonary;

public class UnionPayService {
	public static final String FRONT_TRANS_URL = "http://localhost:8080/gateway/frontTransReq";
	private static final Map<String, String> ORDERS = new ConcurrentHashMap<>();

	/** "{customerInfo04=v&customerInfo05=v}" with the fields that are set. */
	public static String getCustomer(CustomerInfo info) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : fields(info).entrySet())
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		return "{" + text + "}";
	}

	/** The browser form's fields: the request's fields and the gateway's front address. Accepts the order. */
	public static Map<String, String> redService(UnionDataDictonary data) {
		Map<String, String> form = fields(data);
		String missing = missing(form, "orderId,txnAmt,bindId,frontUrl,backUrl");
		if (missing != null)
			throw new IllegalArgumentException("missing field " + missing);
		ORDERS.put(data.getOrderId(), data.getTxnAmt());
		form.put("frontTransUrl", FRONT_TRANS_URL);
		return form;
	}

	/** The gateway's answer to a direct request, by its faceFileName. */
	public static Map<String, String> dirServiceRes(UnionDataDictonary data) {
		Map<String, String> in = fields(data);
		String kind = String.valueOf(data.getFaceFileName());
		String need;
		if (kind.equals("unionpayConsumeReq.xml"))
			need = "orderId,txnAmt,bindId,accNo,txnTime";
		else if (kind.equals("unionpayConsumeQuery.xml"))
			need = "orderId,txnTime";
		else if (kind.equals("unionpayUnBindReq.xml"))
			need = "bindId,orderId";
		else if (kind.equals("unionpaySendmsgReq.xml"))
			need = "bindId,accNo,orderId";
		else
			return answer("40", "unsupported request " + kind);
		String missing = missing(in, need);
		if (missing != null)
			return answer("30", "missing field " + missing);
		String orderId = data.getOrderId();
		Map<String, String> out = answer("00", "success");
		if (kind.equals("unionpayConsumeReq.xml")) {
			ORDERS.put(orderId, data.getTxnAmt());
			out.put("orderId", orderId);
			out.put("txnAmt", data.getTxnAmt());
		} else if (kind.equals("unionpayConsumeQuery.xml")) {
			String amount = ORDERS.get(orderId);
			if (amount == null)
				return answer("34", "no such order " + orderId);
			out.put("origRespCode", "00");
			out.put("orderId", orderId);
			out.put("settleAmt", amount);
		}
		return out;
	}

	private static Map<String, String> answer(String code, String msg) {
		Map<String, String> out = new HashMap<>();
		out.put("respCode", code);
		out.put("respMsg", msg);
		return out;
	}

	/** The first of the comma-separated names that is null or empty in map, or null. */
	private static String missing(Map<String, String> map, String names) {
		for (String name : names.split(","))
			if (map.get(name) == null || map.get(name).isEmpty())
				return name;
		return null;
	}

	/** The bean's non-null properties by name, in name order. */
	private static Map<String, String> fields(Object bean) {
		Map<String, String> map = new LinkedHashMap<>();
		try {
			for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
				Object value = p.getReadMethod() == null ? null : p.getReadMethod().invoke(bean);
				if (value != null)
					map.put(p.getName(), value.toString());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return map;
	}
}
