package com.cyvolio.payproxy.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * The business signature: the lower-case hex MD5 of the entries sorted by key, k=v joined with
 * &amp;, then &amp;key= and the business key.
 */
public class SignatureHelper {

	/**
	 * @return whether the map's signMsg is the signature of its other entries
	 */
	public static boolean checkSign(Map<String, String> map, String bizKey) {
		Map<String, String> params = new TreeMap<String, String>(map);
		String signMsg = params.remove("signMsg");
		return signMsg != null && signMsg.equalsIgnoreCase(sign(params, bizKey));
	}

	static String sign(Map<String, String> params, String bizKey) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			text.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		text.append("key=").append(bizKey);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
