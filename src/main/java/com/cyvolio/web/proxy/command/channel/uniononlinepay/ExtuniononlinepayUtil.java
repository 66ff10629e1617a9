/*
 * Holds static helpers for the UnionPay channel: time and amount format conversions, input checks,
 * and the steps that settle an order. executeSuccess, executeFail and executeSusp all go through
 * execute. It finds the pending Extuniononlinepay record by ext1, and on success it moves that
 * record to the ok table and then sends a JMS message. On failure or doubt it marks the bizorder
 * and the pending record instead. queryConsume compares the local amount with the amount the
 * gateway reports and then asks the gateway for the status of the original transaction. The
 * settings it uses come from PropertieUtil.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.cyvolio.common.util.Arith;
import com.cyvolio.common.util.DatetimeUtil;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.jms.send.PayProxyJmsMessageSender;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Extuniononlinepay;
import com.cyvolio.payproxy.vo.Extuniononlinepayok;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uniononlinepay.dictonary.UnionDataDictonary;
import org.uniononlinepay.service.UnionPayService;

public class ExtuniononlinepayUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ExtuniononlinepayUtil.class);

	public static final String STATUS_0 = "0";

	public static final String STATUS_1 = "1";

	/**
	 * Check the character string is empty or not, if empty return "",else return the value of this string arguments.
	 * 
	 * @param <code>java.lang.String</code> The character string for checking.
	 * @return <code>java.lang.String</code> The processed character string.
	 */
	public static String getNotEmptyStr(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	/**
	 * Turns a compact yyyyMMddHHmmss time into yyyy-MM-dd HH:mm:ss; formatTxnTime does the
	 * reverse, and text that does not parse throws ParseException.
	 */
	public static String formatTime(String time) throws Exception {
		SimpleDateFormat sp = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat sp2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sp2.format(sp.parse(time));
	}

	public static String formatTxnTime(String time) throws Exception {
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sp2 = new SimpleDateFormat("yyyyMMddHHmmss");
		return sp2.format(sp.parse(time));
	}

	public static String getTime() {
		SimpleDateFormat sp2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sp2.format(new Date());
	}

	public static String getTxnTime() {
		SimpleDateFormat sp2 = new SimpleDateFormat("yyyyMMddHHmmss");
		return sp2.format(new Date());
	}

	public static boolean validateMsg(String msg) {
		String CNUMBER_PATTERN = "^[0-9]*$";
		Pattern p = Pattern.compile(CNUMBER_PATTERN);
		Matcher m = p.matcher(msg);
		// The pattern allows only digits, and the length check requires six of them, so for
		// example "123456" passes and "12345" or "12a456" fail.
		if (m.find() && msg.length() == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Checks that the date prefix (yyMMdd) of the order id is yesterday, today or tomorrow.
	 *
	 * @param orderId
	 * @return
	 */
	public static boolean isRightOrderId(String orderId) {
		// Adds "20" to the first six characters to make a yyyyMMdd date and compares it with the
		// three DatetimeUtil dates with their dashes removed; any exception, such as an id shorter
		// than six characters, gives false.
		try {
			String yesterday = DatetimeUtil.yesterday().replaceAll("-", "");
			String today = DatetimeUtil.today().replaceAll("-", "");
			String tomorrow = DatetimeUtil.tomorrow().replaceAll("-", "");
			String date = "20" + orderId.substring(0, 6);
			if (yesterday.equals(date) || today.equals(date) || tomorrow.equals(date)) {
				return true;
			}
		} catch (Exception ex) {

		}
		return false;
	}

	public static String formatOrderAmt(double amount) throws Exception {
		NumberFormat formatter = new DecimalFormat("0.00");
		// The amount is divided by 100 through Arith.div and shown with two decimals, so 1234
		// becomes "12.34".
		return formatter.format(Arith.div(amount, 100.0));
	}

	public static double fenToyuan(int num) {
		BigDecimal big = new BigDecimal(num);
		// Shifts the decimal point two places left, so 1234 becomes 12.34.
		return big.movePointLeft(2).doubleValue();
	}

	/*
	 * 更新bizorder，支付成功：从extuniononlinepay表移到extuniononlinepayok
	 * 
	 * @param orderid
	 * 
	 * @throws Exception
	 */
	public static void executeSuccess(String orderid) throws Exception {

		// On the success path execute ignores the errCode, errMsg and status arguments.
		execute(orderid, true, "", "", "Y");

	}

	/*
	 * 更新bizorder，支付失败：更新extuniononlinepay状态以及errcode和errmsg
	 * 
	 * @param orderid
	 * 
	 * @throws Exception
	 */
	public static void executeFail(String orderid, String errCode, String errMsg) throws Exception {

		execute(orderid, false, errCode, errMsg, "N");

	}

	/*
	 * 更新bizorder，支付可疑：更新extuniononlinepay状态，errcode和errmsg置空
	 * 
	 * @param orderid
	 * 
	 * @throws Exception
	 */
	public static void executeSusp(String orderid) throws Exception {

		execute(orderid, false, "", "", "U");

	}

	/**
	 * @param orderid
	 * @param result
	 * @param errCode
	 * @param errMsg
	 * @param status
	 * @throws Exception
	 */
	public static void execute(String orderid, boolean result, String errCode, String errMsg, String status) throws Exception {

		LOG.info("\n=====begin orderid:{} execute,result:{}=====", orderid, result);

		Extuniononlinepay unionData = new Extuniononlinepay();

		unionData.setExt1(orderid);

		// Orders are found by ext1, the merchant order id the gateway knows, while later steps use
		// the record's own orderid.
		unionData = IFacade.INSTANCE.findExtuniononlinepay(unionData);

		if (unionData == null) {

			LOG.info("according to orderid:{} cannot find order !", orderid);

			Extuniononlinepayok unionokData = new Extuniononlinepayok();

			unionokData.setExt1(orderid);

			unionokData = IFacade.INSTANCE.findExtuniononlinepayok(unionokData);

			if (unionokData == null) {

				LOG.info("according to orderid:{} cannot find orderok !", orderid);

				String msg = "according to orderid:{" + orderid + "} ,order does not exist!";

				throw new UnionOnlinePayException(msg, UnionOnlinePayResCode.RTN14.getCode());

			}

			// An order already in the ok table is a repeated success notice and returns without
			// error, so calling execute twice for the same order is harmless.
			LOG.info("========orderid:{},has already success!=======", orderid);

		} else {

			LOG.info("according to orderid:{} find order successfully!", orderid);

			if (result) {

				// 将extuniononlinepay订单对应的记录移至extuniononlinepayok
				moveToSuccess(unionData.getOrderid());

				// Sent only after the move. It carries the record's orderid, the pay id, not the
				// ext1 value passed in.
				PayProxyJmsMessageSender.sendBizorderokByXunleiPayId(unionData.getOrderid());

			} else {

				// 更新bizorder

				updateBizorderStatus(unionData.getOrderid(), "N", "N");

				// 将extuniononlinepay订单状态以及错误信息更新

				unionData.setOrderstatus(status);

				// The status passed in ("N" for fail, "U" for suspect) is stored on the pending
				// record together with the error fields; the record stays in the pending table.
				unionData.setErrcode(errCode);

				unionData.setErrmsg(errMsg);

				IFacade.INSTANCE.updateExtuniononlinepay(unionData);

				LOG.info("according to payRes:{},this order pay fail!", result);

			}

		}
	}

	public static void updateBizorderStatus(String orderid, String errcode, String status) throws Exception {

		Bizorder bizorder = new Bizorder();

		bizorder.setXunleipayid(orderid);

		bizorder = IFacade.INSTANCE.findBizorder(bizorder);

		if (bizorder != null) {

			// Whatever arguments are passed, the stored errcode takes the status argument and
			// orderstatus is always "N"; an order that is missing throws RTN14.
			bizorder.setErrcode(status);

			bizorder.setOrderstatus("N");

			IFacade.INSTANCE.updateBizorder(bizorder);

		} else {

			String msg = "\n========== according to orderid:{" + orderid + "},can not find Bizorder record!==========";

			throw new UnionOnlinePayException(msg, UnionOnlinePayResCode.RTN14.getCode());

		}

	}

	public static void moveToSuccess(String orderid) throws Exception {

		// 更新extuniononlinepayok

		Extuniononlinepayok extuniononlinepayok = new Extuniononlinepayok();

		extuniononlinepayok.setOrderid(orderid);

		// The success time uses the yyyy-MM-dd HH:mm:ss form from getTime.
		extuniononlinepayok.setSuccesstime(getTime());

		IFacade.INSTANCE.moveExtuniononlinepayToSuccess(extuniononlinepayok);

	}

	public static boolean queryConsume(String orderid, String orderAmt) throws Exception {

		// orderAmt is the gateway amount in fen and must parse as an int, or NumberFormatException
		// is thrown; for example "1234" becomes 12.34.
		double orderAmtLocal = 0.0;

		double orderAmtRemote = ExtuniononlinepayUtil.fenToyuan(Integer.parseInt(orderAmt));

		String orderTime = "";

		// 查找本地数据库，检查订单是否存在

		Extuniononlinepay extuniononlinepay = new Extuniononlinepay();

		extuniononlinepay.setExt1(orderid);

		extuniononlinepay = IFacade.INSTANCE.findExtuniononlinepay(extuniononlinepay);

		if (extuniononlinepay == null) {

			// 找不到订单处理步骤

			Extuniononlinepayok extuniononlinepayok = new Extuniononlinepayok();

			extuniononlinepayok.setExt1(orderid);

			extuniononlinepayok = IFacade.INSTANCE.findExtuniononlinepayok(extuniononlinepayok);

			if (extuniononlinepayok == null) {

				String msg = "according to orderid:{" + orderid + "} ,order does not exist!";

				throw new UnionOnlinePayException(msg, UnionOnlinePayResCode.RTN14.getCode());
			} else {

				// An order already in the ok table counts as consumed without asking the gateway.
				return true;

			}

		}

		// The gateway query needs the original transaction time, rebuilt here from the local
		// inputtime in yyyyMMddHHmmss form.
		orderTime = ExtuniononlinepayUtil.formatTxnTime(extuniononlinepay.getInputtime());

		orderAmtLocal = extuniononlinepay.getOrderamt();

		LOG.info("orderAmtLocal is :{},orderRemote is :{}", orderAmtLocal, orderAmtRemote);

		double sub = Arith.sub(orderAmtLocal, orderAmtRemote);

		// A difference above 0.01 yuan ends the check with false; for example local 12.34 against
		// gateway 1234 fen gives 0 and goes on to the query.
		if (Math.abs(sub) > 0.01) {

			LOG.info("According to uniononlinepay response,orderAmtLocal[{}],orderRemote[{}] is not equal!", orderAmtLocal, orderAmtRemote);

			return false;
		}

		// 本地订单匹配完成，进行平台查询

		UnionDataDictonary data = new UnionDataDictonary();

		data.setFaceFileName("unionpayConsumeQuery.xml");

		data.setTxnType("01");

		data.setTxnSubType("01");

		data.setMerId(PropertieUtil.merId);

		data.setTxnTime(orderTime);

		data.setOrderId(orderid);

		Map<String, String> resMap = UnionPayService.dirServiceRes(data);

		LOG.info("queryConsume Uniononlinepay Response:{}", resMap);

		LOG.info("queryConsume settleAmt:{}", resMap.get("settleAmt"));

		String respCode = resMap.get("respCode");

		String respMsg = resMap.get("respMsg");

		// True needs both the query's respCode and the original transaction's origRespCode to be
		// "00"; any other code gives false.
		if (respCode != null && "00".equals(respCode)) {

			String origRespCode = resMap.get("origRespCode");

			LOG.info("=====origRespCode:{}====", origRespCode);

			if (origRespCode != null && "00".equals(origRespCode)) {

				return true;
			}

		} else {

			LOG.error("=====queryConsume fail respCode:{},respMsg:{}====", respCode, respMsg);

		}

		return false;
	}

	public static boolean isMobile(String number) {

		if (StringTools.isEmpty(number)) {
			return false;
		}

		String CNUMBER_PATTERN = "^[0-9]*$";

		Pattern p = Pattern.compile(CNUMBER_PATTERN);

		Matcher m = p.matcher(number);

		// Passes only exactly eleven digits; empty input was already rejected above.
		if (m.find() && number.length() == 11) {

			return true;

		}

		return false;

	}

	/**
	 * Returns false when the parameter equals one of the keywords (ignoring case).
	 * 
	 * @param param
	 * @return
	 */
	public static boolean checkSqlInject(String param) {

		String INJ_STR =
				"'|and|exec|insert|select|delete|update|count|%|chr|mid|master|truncate|char|declare|; |or|-|+|,";

		if (param == null || "".equals(param)) {
			return true;
		}

		// Only a whole-value match with a keyword, ignoring case, gives false; a value such as
		// "selected" or "a or b" passes.
		String[] keyWords = INJ_STR.split("\\|");

		for (int i = 0; i < keyWords.length; i++) {
			if (keyWords[i].equalsIgnoreCase(param)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isAcctType(String acctType) {

		String[] acctTypeArray = { "01", "02" };

		for (int i = 0; i < acctTypeArray.length; i++) {

			String acctTypeallow = acctTypeArray[i];

			if (acctTypeallow.equals(acctType)) {

				return true;

			}

		}

		return false;

	}

	public static boolean validateIssueCode(String issueCode) {

		if (StringTools.isEmpty(issueCode)) {

			return false;

		}

		// Needs an exact match with one entry of the ';'-separated issueCode setting.
		return PropertieUtil.issueCode.contains(issueCode);// 通过查找issueCode是否在有效issueCodeList中匹配

	}

	public static String changeMobile(String mobile) {

		mobile = mobile.trim();

		if (mobile.length() != 11) {

			LOG.info("mobile:{} is not allowed!", mobile);

			return "";

		}

		// Keeps the first and last three characters around five asterisks, so "12345678901"
		// becomes "123*****901"; trimmed input not eleven characters long gives "".
		return mobile.substring(0, 3) + "*****" + mobile.substring(mobile.length() - 3);
	}

	/**
	 * @param bindRecord
	 * @return
	 */
	public static boolean checkBindLimit(int bindRecord) {

		try {

			int bindLimit = Integer.parseInt(PropertieUtil.bindLimit);

			// With bindLimit 5, records 0 to 4 are allowed and 5 is refused.
			if (bindRecord < bindLimit) {

				return true;

			} else {
				Object[] params = { PropertieUtil.bindLimit, bindRecord };
				LOG.info("According to propertie bindLimit:{},current bindRecord:{} is out of rang!", params);
				return false;
			}

		} catch (Exception e) {

			LOG.error("Parse properties bindLimit:{} to int fail!", PropertieUtil.bindLimit);

			// A bindLimit setting that is not a number does not block binding; the check passes.
			return true;
		}

	}

}
