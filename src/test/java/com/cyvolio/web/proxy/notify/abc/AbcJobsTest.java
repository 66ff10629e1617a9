/*
 * Drives the /abcNotify endpoint and the /yintForbidenReCommit guard through the WebappTestBase
 * helpers: sql seeds rows, post or get calls the web app, value reads one result back, and receive
 * gives what the app queued. Each notify test builds the bank message with message() and sends it
 * as the MSG parameter. It then checks the page, the rows in extbankreq, extbankok and bizorder,
 * and the queue. Queries without a WHERE clause rely on each test starting with only the rows it
 * inserts. The last test captures standard output around two main programs.
 */
package com.cyvolio.web.proxy.notify.abc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.web.WebappTestBase;
import com.cyvolio.web.proxy.command.test.ABCTest;
import com.cyvolio.web.proxy.pay.center.commit.YintForbidenReCommit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * Jobs 1, 2, 3 and 15: the ABC result message, the notify, the repeat-payment guard, the date demo.
 */
public class AbcJobsTest extends WebappTestBase {
	private static final String ORDER_NO = "121217000000000001";
	private static final String PAY_ID = "121217000000000002";

	private static String message(String returnCode) {
		String xml = "<MSG><Message><TrxResponse><ReturnCode>" + returnCode + "</ReturnCode><OrderNo>" + ORDER_NO
				+ "</OrderNo><Amount>12.5</Amount><BatchNo>000002</BatchNo><HostDate>2012/12/17</HostDate><HostTime>17:00:09</HostTime>"
				+ "<iRspRef>370209132918</iRspRef></TrxResponse></Message><Signature>x</Signature></MSG>";
		// The XML is all ASCII, so its UTF-8 bytes are the same bytes that the stub PaymentResult
		// decodes as GBK.
		return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void seedOrder() throws Exception {
		// The request is keyed by ORDER_NO, with ext2 holding PAY_ID, and the order points back
		// through extpayorderid. This lets the notify go from the bank's order number to the pay
		// id. Both rows start in state W.
		sql("INSERT INTO extbankreq (orderId, ext2, extbankStatus, xunleiId, productName, orderAmt) VALUES (?,?,'W','user1','会员',12.5)", ORDER_NO, PAY_ID);
		sql("INSERT INTO bizorder (xunleipayid, extpayorderid, orderstatus) VALUES (?,?,'W')", PAY_ID, ORDER_NO);
	}

	@Test
	public void successMovesTheRequestAndQueuesThePayId() throws Exception {
		seedOrder();
		String page = post("/abcNotify", Collections.singletonMap("MSG", message("0000")));
		assertTrue(page, page.contains("支付正在处理中"));
		// A successful notify removes the request row, so this query with no filter finds nothing.
		assertNull(value("SELECT orderId FROM extbankreq"));
		// The moved row takes tradeNo from iRspRef, dealTime from HostDate and merAcct from
		// BatchNo. So 370209132918, the host date and 000002 appear in that order after the
		// amount.
		assertEquals("12.5|370209132918|2012/12/17|000002|user1|会员|Y", value(
				"SELECT CONCAT_WS('|', orderAmt, tradeNo, dealTime, merAcct, xunleiId, productName, bizOrderStatus) FROM extbankok WHERE orderId=?", ORDER_NO));
		// The queued value is the pay id, not the bank's order number.
		assertEquals(PAY_ID, receive());
	}

	@Test
	public void doneOrderAnswersThePaidPageWithTheSignedReturnAddress() throws Exception {
		// Only the done tables hold this order, so the notify answers with the paid page instead
		// of recording a payment.
		sql("INSERT INTO extbankok (orderId, orderAmt) VALUES (?, 19.99)", ORDER_NO);
		sql("INSERT INTO bizorderok (xunleipayid, extpayorderid, bizno, bizorderid, orderamt, fgurl, usershow, productname) "
				+ "VALUES (?,?,'biz1','B100',19.99,'http://localhost/back','小明','会员')", PAY_ID, ORDER_NO);
		sql("INSERT INTO copbizinfo VALUES ('biz1', 'k1')");
		String page = post("/abcNotify", Collections.singletonMap("MSG", message("0000")));
		assertTrue(page, page.contains("支付成功") && page.contains("小明") && page.contains("会员"));
		// The return address carries the amount in fen, so 19.99 becomes 1999.
		assertTrue(page, page.contains("url=http://localhost/back?version=&orderId=B100&orderAmt=1999&"));
		// The signed text lists every parameter by name in alphabetical order, empty ones
		// included, with the business key from copbizinfo appended last.
		String signed = "errCode=&ext1=&ext2=&fareAmt=&orderAmt=1999&orderId=B100&orderTime=&payResult=00&successTime=&version=&xunleiPayId=" + PAY_ID + "&key=k1";
		// Signum 1 keeps the digest positive, and %032x restores any leading zeros. This gives the
		// 32-digit lower-case hex form that the page embeds.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))));
		assertTrue(page, page.contains("&signMsg=" + md5 + "\""));
		// A done order queues nothing.
		assertNull(receive());
	}

	@Test
	public void failureSetsRequestAndOrderToN() throws Exception {
		seedOrder();
		// The stub PaymentResult treats any ReturnCode other than 0000 as a failure.
		post("/abcNotify", Collections.singletonMap("MSG", message("1111")));
		assertEquals("N", value("SELECT extbankStatus FROM extbankreq WHERE orderId=?", ORDER_NO));
		assertEquals("N", value("SELECT orderstatus FROM bizorder WHERE xunleipayid=?", PAY_ID));
		assertNull(value("SELECT orderId FROM extbankok"));
	}

	@Test
	public void guardAnswers1006ForARecentPaymentOnly() throws Exception {
		// A success stored long ago still gives 1007, not the repeat answer.
		sql("INSERT INTO extbankok (orderId, orderAmt, successTime, xunleiId, productName) VALUES ('old', 1, '2011-12-21 12:25:23', 'user1', 'a')");
		assertTrue(get("/yintForbidenReCommit?userid=user1").contains("<payresult>1007</payresult>"));
		// A success one minute (60000 ms) before now, written in the column's text format, is
		// recent enough to get 1006.
		sql("INSERT INTO extbankok (orderId, orderAmt, successTime, xunleiId, productName) VALUES (?, 12.5, ?, 'user1', '会员')", ORDER_NO,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000)));
		String xml = get("/yintForbidenReCommit?userid=user1");
		assertTrue(xml, xml.contains("<payresult>1006</payresult>") && xml.contains("<productName>会员</productName>")
				&& xml.contains("<orderId>" + ORDER_NO + "</orderId>"));
	}

	@Test
	public void mainProgramsPrintTheirLines() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 with autoflush. The original stream is restored in finally,
		// so later tests print normally even if a main program throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ABCTest.main(new String[0]);
			YintForbidenReCommit.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Carriage returns are stripped so the comparison holds with either line separator.
		assertEquals("120209877775704500\n20111221 12:25:23\n", printed.toString("UTF-8").replace("\r", ""));
	}

}
