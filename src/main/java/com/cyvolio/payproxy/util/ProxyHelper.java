/*
 * Makes pay ids from the current time and a counter shared by the process. Also builds the
 * merchant return URL, whose order fields are signed with SignatureHelper.sign and appended as
 * URL-encoded query parameters.
 */
package com.cyvolio.payproxy.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pay ids and the merchant's return address.
 */
public class ProxyHelper {

	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	/**
	 * @return a new pay id: yyMMddHHmmss and a 6-digit sequence
	 */
	public static String getXunleiPayId() {
		// floorMod keeps the sequence in 0 to 999999 even after the int wraps negative, so -1
		// becomes 999999.
		int seq = Math.floorMod(SEQUENCE.getAndIncrement(), 1000000);
		// 12 time digits plus 6 sequence digits make an 18-character id, using the default time
		// zone.
		return new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + String.format("%06d", seq);
	}

	/**
	 * @return fgurl with the order's fields and their signMsg, signed with the business key and
	 *         URL-encoded in the page charset
	 */
	public static String buildNotifyUrl(String pageCharset, String fgurl, String version, String orderId, String orderAmt,
			String orderTime, String xunleiPayId, String successTime, String ext1, String ext2, String payResult,
			String errCode, String bizKey, Double fareAmt) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("version", version);
		params.put("orderId", orderId);
		params.put("orderAmt", orderAmt);
		params.put("fareAmt", fareAmt == null ? null : String.valueOf(fareAmt));
		params.put("orderTime", orderTime);
		params.put("xunleiPayId", xunleiPayId);
		params.put("successTime", successTime);
		params.put("ext1", ext1);
		params.put("ext2", ext2);
		params.put("payResult", payResult);
		params.put("errCode", errCode);
		// Nulls become empty strings, so both the signature and URLEncoder.encode, which rejects
		// null, get a value for every field.
		params.replaceAll((name, value) -> value == null ? "" : value);
		// signMsg is added after signing, so it is not part of its own signature, and the
		// LinkedHashMap keeps it last in the URL.
		params.put("signMsg", SignatureHelper.sign(params, bizKey));
		String charset = pageCharset == null || pageCharset.length() == 0 ? "UTF-8" : pageCharset;
		// Uses & when fgurl already has a query string, e.g. a?x=1 continues with &version=.
		StringBuilder url = new StringBuilder(fgurl).append(fgurl.indexOf('?') < 0 ? "?" : "&");
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				url.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), charset)).append("&");
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		return url.substring(0, url.length() - 1);
	}

}
