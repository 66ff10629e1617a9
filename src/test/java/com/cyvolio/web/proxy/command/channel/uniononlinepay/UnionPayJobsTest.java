/*
 * Drives the pay proxy's servlets end to end for jobs 8 to 14. A test seeds rows with sql, posts
 * signed or unsigned forms, and then checks the answer text, the table rows and the queue. Gateway
 * messages are signed with HMAC-SHA256 and business requests with MD5. Both signatures are
 * computed over the same text: the parameters sorted by key and joined with &. The base class
 * empties the tables and the queue before each test, so each test seeds what it needs.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.web.WebappTestBase;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Jobs 8 to 14: UnionPay pay with a new or a bound card, the gateway's notify, the browser's return,
 * the message code, the bindings and the unbind.
 */
public class UnionPayJobsTest extends WebappTestBase {
	/**
	 * Used as the xunleipayid, as the order id in gateway messages, and as the bindId of a
	 * new-card binding.
	 */
	private static final String PAY_ID = "121217000000000003";
	private static final String MOBILE = "13800138000";
	private static final String ACC_NO = "6222000011112222";

	/**
	 * Pairs each key with the value that follows it. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the order in which post writes the
	 * body.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * The TreeMap sorts by key, so insertion order does not matter: b=2 and a=1 give a=1&b=2.
	 * Values go in unencoded. Every entry is included, so the signature has to be added after this
	 * text is built.
	 */
	private static String text(Map<String, String> map) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
			text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}

	/** Signs as the gateway does: hex HMAC-SHA256 with the key of stubs/unionpay/gateway.key. */
	private static Map<String, String> gatewaySigned(Map<String, String> map) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key file's text is trimmed, so a trailing newline does not become part of the key.
		mac.init(new SecretKeySpec(new String(Files.readAllBytes(Paths.get("stubs/unionpay/gateway.key")), StandardCharsets.UTF_8).trim()
				.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// BigInteger drops leading zero bytes. %064x pads the result back to the 64 hex digits of
		// a 32-byte HMAC.
		map.put("signature", String.format("%064x", new BigInteger(1, mac.doFinal(text(map).getBytes(StandardCharsets.UTF_8)))));
		return map;
	}

	/** Signs as a business does: hex MD5 with the key of copbizinfo biz1, which it seeds. */
	private static Map<String, String> bizSigned(Map<String, String> map) throws Exception {
		// Seeds the business key. The base class clears copbizinfo before each test, so one call
		// per test starts from an empty table.
		sql("INSERT INTO copbizinfo VALUES ('biz1', 'k1')");
		// The key is appended after the sorted text as &key=k1. %032x below pads the 16-byte
		// digest to 32 hex digits.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((text(map) + "&key=k1").getBytes(StandardCharsets.UTF_8));
		map.put("signMsg", String.format("%032x", new BigInteger(1, md5)));
		return map;
	}

	private static String today() {
		// Has the same yyMMdd shape as the prefix that the tests expect on the order ids they are
		// given.
		return new SimpleDateFormat("yyMMdd").format(new Date());
	}

	private static void seedBinding(String bindId, String bindtime) throws Exception {
		// Seeds a binding that is already in force, with status 0, acctType 01 and the same mobile
		// and account number every time. Only bindId and bindtime vary.
		sql("INSERT INTO extuniononlinepaybindok (bindId, status, xunleiid, mobile, acctNo, acctType, issueCode, bindtime) VALUES (?,'0','user1',?,?,'01','ICBC',?)",
				bindId, MOBILE, ACC_NO, bindtime);
	}

	/** Job 8's request, with payerContact as given. */
	private static String payNewCard(String payerContact) throws Exception {
		// orderAmt 1250 is in the smallest unit. The new-card path is the one that sends other3 01
		// and no other1 or other2.
		return post("/uniononlinepay", params("xunleipayid", PAY_ID, "bankNo", "ICBC", "userId", "user1", "userName", "小明", "orderAmt", "1250",
				"productName", "会员", "payerContact", payerContact, "other3", "01"));
	}

	@Test
	public void newCardAnswersTheGatewayFormAndKeepsBindingAndOrder() throws Exception {
		String page = payNewCard(MOBILE);
		// The answer is a form that submits itself to the gateway. reqReserved carries the mobile,
		// so that it comes back in the notify.
		assertTrue(page, page.contains("document.forms[0].submit()") && page.contains("action=\"http://localhost:8080/gateway/frontTransReq\"")
				&& page.contains("name=\"orderId\" value=\"" + PAY_ID + "\"") && page.contains("name=\"txnAmt\" value=\"1250\"")
				&& page.contains("name=\"reqReserved\" value=\"" + MOBILE + "\""));
		// The pending binding is stored under the pay id as its bindId, before any notify arrives.
		assertEquals("user1|小明|" + MOBILE + "|ICBC|01",
				value("SELECT CONCAT_WS('|', xunleiid, usershow, mobile, issueCode, acctType) FROM extuniononlinepaybind WHERE bindId=?", PAY_ID));
		// The pending order stores 1250 as 12.5, which is divided by 100. Its status is W, and
		// ext1 is the pay id.
		assertEquals("W|12.5|user1", value("SELECT CONCAT_WS('|', orderstatus, orderamt, xunleiid) FROM extuniononlinepay WHERE orderid=? AND ext1=?", PAY_ID, PAY_ID));
	}

	@Test
	public void newCardWithoutMobileAnswers17AndKeepsNothing() throws Exception {
		String xml = payNewCard("");
		// An empty payerContact is refused with result 10 and errcode 17, before any binding or
		// order is written.
		assertTrue(xml, xml.contains("<result>10</result>") && xml.contains("<errcode>17</errcode>"));
		assertNull(value("SELECT bindId FROM extuniononlinepaybind"));
		assertNull(value("SELECT orderid FROM extuniononlinepay"));
	}

	@Test
	public void notifyMovesBindingAndOrderOnlyWhenSigned() throws Exception {
		payNewCard(MOBILE);
		Map<String, String> notify = gatewaySigned(params("bindId", PAY_ID, "respCode", "00", "respMsg", "成功", "orderId", PAY_ID, "txnAmt", "1250", "accNo", ACC_NO,
				"reqReserved", MOBILE, "reserved", "ICBC", "payCardType", "01"));
		// The map is copied and changed after signing, so its signature no longer matches. The
		// servlet answers 13, moves nothing and sends no message.
		Map<String, String> changed = new LinkedHashMap<String, String>(notify);
		changed.put("accNo", "6222000099999999");
		assertEquals("13", post("/uniononlinepayAsync", changed));
		assertEquals("W", value("SELECT orderstatus FROM extuniononlinepay WHERE orderid=?", PAY_ID));
		assertEquals(PAY_ID, value("SELECT bindId FROM extuniononlinepaybind"));
		assertNull(receive());

		// A correctly signed notify gets 200. It moves the binding to extuniononlinepaybindok with
		// the notify's accNo, moves the order to extuniononlinepayok with a success time, and puts
		// the pay id on the queue.
		assertEquals("200", post("/uniononlinepayAsync", notify));
		assertEquals("0|user1|小明|" + MOBILE + "|" + ACC_NO + "|ICBC|01", value(
				"SELECT CONCAT_WS('|', status, xunleiid, usershow, mobile, acctNo, issueCode, acctType) FROM extuniononlinepaybindok WHERE bindId=?", PAY_ID));
		assertNull(value("SELECT bindId FROM extuniononlinepaybind"));
		assertNull(value("SELECT orderid FROM extuniononlinepay"));
		assertEquals(PAY_ID, value("SELECT ext1 FROM extuniononlinepayok WHERE orderid=? AND successtime IS NOT NULL", PAY_ID));
		assertEquals(PAY_ID, receive());
	}

	@Test
	public void returnShowsTheSuccessOrFailurePageOrRedirects() throws Exception {
		// With an empty fgurl, the return renders the result page and does not redirect.
		sql("INSERT INTO bizorder (xunleipayid, orderstatus, xunleiid, productname, fgurl, orderamt) VALUES (?,'W','user1','会员','',12.5)", PAY_ID);
		Map<String, String> paid = gatewaySigned(params("respCode", "00", "orderId", PAY_ID));
		String page = post("/uniononlinepaySync", paid);
		assertTrue(page, page.contains("支付成功") && page.contains("user1") && page.contains(PAY_ID) && page.contains("会员") && page.contains("12.5"));
		// Any respCode other than 00 shows the failure page with the gateway's respMsg.
		page = post("/uniononlinepaySync", gatewaySigned(params("respCode", "05", "respMsg", "卡余额不足", "orderId", PAY_ID)));
		assertTrue(page, page.contains("支付失败") && page.contains("卡余额不足"));
		sql("UPDATE bizorder SET fgurl='http://localhost/back'");
		page = post("/uniononlinepaySync", paid);
		// Once fgurl is set, the page redirects with rtn=0, the amount, the order id, the user and
		// the productName percent-encoded in UTF-8.
		assertTrue(page, page.contains("url=http://localhost/back?rtn=0&orderAmt=12.5&orderId=" + PAY_ID + "&xunleiId=user1&productName=%E4%BC%9A%E5%91%98"));
	}

	@Test
	public void messageCodeAnswersANewOrderId() throws Exception {
		seedBinding("b1", "2013-01-01 10:00:00");
		String xml = post("/uniononlinepayMsg", bizSigned(params("xunleiId", "user1", "bindId", "b1", "bizNo", "biz1")));
		// The new order id is today's yyMMdd followed by 12 digits, 18 characters in all.
		assertTrue(xml, xml.contains("<result>00</result>") && xml.contains("<errcode>00</errcode>")
				&& xml.matches("(?s).*<orderid>" + today() + "\\d{12}</orderid>.*"));
	}

	@Test
	public void boundCardPayMovesTheOrderToOk() throws Exception {
		seedBinding("b1", "2013-01-01 10:00:00");
		// Built in the same shape as the order id returned for a message code.
		String orderId = today() + "101010000001";
		// Pays with a bound card. other1 is the code, other2 the bindId and other3 the order id.
		String xml = post("/uniononlinepay", params("xunleipayid", PAY_ID, "bankNo", "ICBC", "userId", "user1", "userName", "小明", "orderAmt", "1250",
				"productName", "会员", "other1", "123456", "other2", "b1", "other3", orderId));
		assertTrue(xml, xml.contains("<result>00</result>") && xml.contains("<errcode>00</errcode>"));
		// For a bound card, ext1 holds the order id from other3, not the pay id. The pay goes
		// straight to ok, with no pending order left behind.
		assertEquals(orderId, value("SELECT ext1 FROM extuniononlinepayok WHERE orderid=?", PAY_ID));
		assertNull(value("SELECT orderid FROM extuniononlinepay"));
		assertEquals(PAY_ID, receive());
	}

	@Test
	public void queryLocalListsTheBindingsNewestFirst() throws Exception {
		seedBinding("old1", "2013-01-01 10:00:00");
		seedBinding("new1", "2013-02-01 10:00:00");
		// A signed queryLocal for user1 lists both bindings. The mobile is masked, and the account
		// number is shown in full.
		String xml = post("/uniononlinepayBind", bizSigned(params("type", "queryLocal", "xunleiId", "user1", "bizNo", "biz1")));
		assertTrue(xml, xml.contains("<result>00</result>") && xml.contains("<mobile>138*****000</mobile>") && xml.contains("<acctno>" + ACC_NO + "</acctno>"));
		// The first check makes sure new1 is present at all. Without it, an index of -1 would pass
		// the ordering check.
		assertTrue(xml, xml.indexOf("<bindid>new1</bindid>") >= 0 && xml.indexOf("<bindid>new1</bindid>") < xml.indexOf("<bindid>old1</bindid>"));
	}

	@Test
	public void unBindMovesTheBindingToCancel() throws Exception {
		seedBinding("b1", "2013-01-01 10:00:00");
		// A signed unBind for user1 and b1.
		String xml = post("/uniononlinepayBind", bizSigned(params("type", "unBind", "xunleiId", "user1", "bizNo", "biz1", "bindId", "b1")));
		assertTrue(xml, xml.contains("<result>00</result>") && xml.contains("<errcode>00</errcode>"));
		// The cancel row copies xunleiid, acctNo and bindtime from the binding, sets cancelfrom to
		// 01, and has a canceltime. The binding itself is removed from extuniononlinepaybindok.
		assertEquals("user1|" + ACC_NO + "|2013-01-01 10:00:00|01", value(
				"SELECT CONCAT_WS('|', xunleiid, acctNo, bindtime, cancelfrom) FROM extuniononlinepaybindcancel WHERE bindId='b1' AND canceltime IS NOT NULL"));
		assertNull(value("SELECT bindId FROM extuniononlinepaybindok"));
	}

}
