// Stand-in for UnionPay's merchant library: checks the stand-in gateway's signature, the lower-case
// hex HMAC-SHA256 over all other entries sorted by key as k=v joined with &. The key is the trimmed
// text of stubs/unionpay/gateway.key, read relative to the working directory.
package com.unionpay.mpi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MpiUtil {
	public static boolean validate(Map<String, String> data, String encoding) {
		try {
			String signature = data.get("signature");
			if (signature == null)
				return false;
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : new TreeMap<>(data).entrySet()) {
				if (e.getKey().equals("signature"))
					continue;
				if (text.length() > 0)
					text.append('&');
				text.append(e.getKey()).append('=').append(e.getValue());
			}
			String key = new String(Files.readAllBytes(Paths.get("stubs/unionpay/gateway.key")), StandardCharsets.UTF_8).trim();
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(encoding), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.toString().getBytes(encoding)))
				hex.append(String.format("%02x", b));
			return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return false;
		}
	}
}
