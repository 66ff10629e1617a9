/*
 * Exercises the bank's direct-pay form, its two notify endpoints and the result page through the
 * WebappTestBase helpers, with signing done by the stub ReturnValue and the key files under
 * stubs/icbc. notify builds a GBK result message and signs it, then Base64-encodes both as the
 * notifyData and signMsg parameters. seedOrder adds a waiting request and order for PAY_ID. Tests
 * then check the returned page or address, the rows in extbankreq, extbankok and bizorder, the
 * queue read by receive and, once, the repeat-payment guard.
 */
package com.cyvolio.web.proxy.notify.icbc;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.infosec.icbc.ReturnValue;

import com.cyvolio.web.WebappTestBase;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Jobs 4 to 7: ICBC direct pay, the notify, the callback address, the result page.
 */
public class IcbcJobsTest extends WebappTestBase {
	private static final String PAY_ID = "121217000000000003";

	/** @return the bank's notify for PAY_ID in GBK, signed with bank.p12 over the XML, or over other data */
	private static Map<String, String> notify(String tranStat, boolean rightSignature) throws Exception {
		// The declaration says GBK, so the bytes are encoded the same way. The amount 1250 is in
		// fen and shows up as 12.5 once stored.
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"GBK\" standalone=\"no\"?><B2CRes><orderInfo><orderDate>20121217170009</orderDate>"
				+ "<subOrderInfoList><subOrderInfo><orderid>" + PAY_ID + "</orderid><amount>1250</amount><merAcct>0200000000000000001</merAcct>"
				+ "<goodsName>年费会员</goodsName></subOrderInfo></subOrderInfoList></orderInfo>"
				+ "<bank><TranSerialNo>HFG000001</TranSerialNo><tranStat>" + tranStat + "</tranStat><comment>交易成功</comment></bank></B2CRes>").getBytes("GBK");
		// A wrong signature is still well formed, only made over other bytes, so the check fails
		// on content rather than on format.
		byte[] signed = rightSignature ? xml : "other data".getBytes(US_ASCII);
		// The key file path is relative to the working directory, so the tests need a working
		// directory that holds stubs/icbc.
		byte[] sign = ReturnValue.sign(signed, signed.length, Files.readAllBytes(Paths.get("stubs/icbc/bank.p12")), "12345678".toCharArray());
		Map<String, String> params = new LinkedHashMap<>();
		params.put("notifyData", new String(ReturnValue.base64enc(xml), US_ASCII));
		params.put("signMsg", new String(ReturnValue.base64enc(sign), US_ASCII));
		return params;
	}

	private static void seedOrder() throws Exception {
		// Here the bank's order number and the pay id are the same value. So orderId and ext2 of
		// the request, and both keys of the order, all hold PAY_ID.
		sql("INSERT INTO extbankreq (orderId, ext2, extbankStatus, xunleiId, productName) VALUES (?,?,'W','user1','会员')", PAY_ID, PAY_ID);
		sql("INSERT INTO bizorder (xunleipayid, extpayorderid, orderstatus) VALUES (?,?,'W')", PAY_ID, PAY_ID);
	}

	/**
	 * orderAmt is given in fen, 1250, and the stored request shows it as 12.5.
	 */
	private static Map<String, String> payRequest() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("xunleipayid", PAY_ID);
		params.put("bankNo", "ICBC");
		params.put("userId", "user1");
		params.put("orderAmt", "1250");
		params.put("productName", "年费会员");
		params.put("orderTime", "20121217170000");
		return params;
	}

	private static String field(String page, String name) {
		// Expects the name attribute before value, both in double quotes. A missing field fails
		// the test with the whole page as the message.
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	@Test
	public void directPayRendersTheSignedFormAndRecordsTheRequest() throws Exception {
		// The order has no extpayorderid yet; the last assertion shows that the direct pay sets it
		// to PAY_ID.
		sql("INSERT INTO bizorder (xunleipayid, orderstatus) VALUES (?, 'W')", PAY_ID);
		String page = post("/icbcDirectPay", payRequest());
		assertTrue(page, page.contains("<form") && page.contains("action=\"http://localhost:8080/icbcGateway\""));
		// TranData is Base64 of GBK XML, so it is decoded in two steps before its fields are
		// checked.
		byte[] tranData = ReturnValue.base64dec(field(page, "TranData").getBytes(US_ASCII));
		String xml = new String(tranData, "GBK");
		assertTrue(xml, xml.contains("<orderid>" + PAY_ID + "</orderid>") && xml.contains("<amount>1250</amount>")
				&& xml.contains("<goodsName>年费会员</goodsName>"));
		byte[] sign = ReturnValue.base64dec(field(page, "MerSignMsg").getBytes(US_ASCII));
		// The stub verifySign answers 0 only when the merchant certificate verifies the signature
		// over all of TranData.
		assertEquals(0, ReturnValue.verifySign(tranData, tranData.length, Files.readAllBytes(Paths.get("stubs/icbc/merchant.crt")), sign));
		assertEquals("W|12.5|user1|年费会员", value("SELECT CONCAT_WS('|', extbankStatus, orderAmt, xunleiId, productName) FROM extbankreq WHERE orderId=?", PAY_ID));
		assertEquals(PAY_ID, value("SELECT extpayorderid FROM bizorder WHERE xunleipayid=?", PAY_ID));
	}

	@Test
	public void directPayForAnUnknownOrderGivesTheErrorPage() throws Exception {
		// No bizorder row exists, so the pay id is unknown and the error page names it.
		String page = post("/icbcDirectPay", payRequest());
		assertTrue(page, page.contains("<h2>错误</h2>") && page.contains(PAY_ID));
		// Nothing is recorded for an unknown order.
		assertNull(value("SELECT orderId FROM extbankreq"));
	}

	@Test
	public void paidNotifyMovesTheRequestAndQueuesThePayId() throws Exception {
		seedOrder();
		// tranStat 1 is the paid case.
		String page = post("/icbcNotify", notify("1", true));
		assertTrue(page, page.contains("支付正在处理中"));
		assertNull(value("SELECT orderId FROM extbankreq"));
		// tradeNo comes from TranSerialNo and dealTime from orderDate, while the amount of 1250
		// fen is stored as 12.5.
		assertEquals("12.5|HFG000001|20121217170009|Y|user1|会员", value(
				"SELECT CONCAT_WS('|', orderAmt, tradeNo, dealTime, bizOrderStatus, xunleiId, productName) FROM extbankok WHERE orderId=?", PAY_ID));
		assertEquals(PAY_ID, receive());
		// The same payment now counts as recent for the guard, which answers 1006 with this pay
		// id.
		String guard = get("/yintForbidenReCommit?userid=user1");
		assertTrue(guard, guard.contains("<payresult>1006</payresult>") && guard.contains("<orderId>" + PAY_ID + "</orderId>"));
	}

	@Test
	public void failedNotifySetsRequestAndOrderToN() throws Exception {
		seedOrder();
		// tranStat 2 is a failure: the request turns N and keeps the bank's serial number as
		// tradeNo.
		post("/icbcNotify", notify("2", true));
		assertEquals("N|HFG000001", value("SELECT CONCAT_WS('|', extbankStatus, tradeNo) FROM extbankreq WHERE orderId=?", PAY_ID));
		assertEquals("N", value("SELECT orderstatus FROM bizorder WHERE xunleipayid=?", PAY_ID));
		assertNull(value("SELECT orderId FROM extbankok"));
	}

	@Test
	public void notifyWithABadSignatureChangesNothing() throws Exception {
		seedOrder();
		// With a bad signature the request stays W, and nothing is moved or queued.
		post("/icbcNotify", notify("1", false));
		assertEquals("W", value("SELECT extbankStatus FROM extbankreq WHERE orderId=?", PAY_ID));
		assertNull(value("SELECT orderId FROM extbankok"));
		assertNull(receive());
	}

	@Test
	public void payNotifyWritesTheCallbackAddress() throws Exception {
		seedOrder();
		// This endpoint answers with an address, not a page. It still records the payment and
		// queues the pay id, as /icbcNotify does.
		String address = post("/icbcPayNotify", notify("1", true));
		// For an order that is not done yet, the address has code 01, empty fields and an amount
		// of 0.0.
		assertEquals("http://localhost:8080/handleIcbcPayCallback?code=01&xunleiId=&orderId=&productName=&orderAmt=0.0&rUrl=", address);
		assertEquals("12.5", value("SELECT orderAmt FROM extbankok WHERE orderId=?", PAY_ID));
		assertEquals(PAY_ID, receive());
	}

	@Test
	public void payNotifyForADoneOrderGivesTheReturnAddressInFen() throws Exception {
		// Only the done table holds this order, so the answer does not depend on tranStat, which
		// is 2 here.
		sql("INSERT INTO bizorderok (xunleipayid, extpayorderid, bizno, bizorderid, orderamt, fgurl) VALUES (?,?,'biz1','B100',19.99,'http://localhost/back')",
				PAY_ID, PAY_ID);
		sql("INSERT INTO copbizinfo VALUES ('biz1', 'k1')");
		String address = post("/icbcPayNotify", notify("2", true));
		// The address gets code 00 and rUrl, which is the business return address with 19.99 given
		// as 1999 fen, URL-encoded in GBK.
		assertTrue(address, address.startsWith("http://localhost:8080/handleIcbcPayCallback?code=00&")
				&& address.contains("&rUrl=" + URLEncoder.encode("http://localhost/back?version=&orderId=B100&orderAmt=1999&", "GBK")));
	}

	@Test
	public void resultPageShowsTheGbkProductName() throws Exception {
		// The query values are URL-encoded in GBK, so the page must decode them as GBK to show the
		// product and user text.
		String page = get("/handleIcbcPayCallback?code=00&xunleiId=" + URLEncoder.encode("小明", "GBK") + "&orderId=B100&productName="
				+ URLEncoder.encode("会员", "GBK") + "&orderAmt=12.5&rUrl=");
		assertTrue(page, page.contains("支付成功") && page.contains("小明") && page.contains("会员") && page.contains("12.5"));
	}

}
