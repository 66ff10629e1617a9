/*
 * Handles the bank's asynchronous payment notification. It Base64-decodes the notifyData parameter
 * as GBK text and verifies it against signMsg with the bank certificate through IcbcDirectUtil.
 * Only then does it parse the XML for the order id and transaction status. Status 1 records the
 * success and queues the order, while status 2 and 3 mark the pending bank request as failed or
 * doubtful; each of these paths answers with a callback URL whose query, built by
 * buildRedirectUrlParams, is read back by IcbcPayResultServlet. Any other outcome returns null
 * without writing a body.
 */
package com.cyvolio.web.proxy.notify.icbc;

import com.cyvolio.payproxy.constant.BankpayConstant;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.jms.send.PayProxyJmsMessageSender;
import com.cyvolio.common.util.Arith;
import com.cyvolio.payproxy.util.ProxyHelper;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Bizorderok;
import com.cyvolio.payproxy.vo.Copbizinfo;
import com.cyvolio.payproxy.vo.Extbankok;
import com.cyvolio.payproxy.vo.Extbankreq;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.web.proxy.util.IcbcDirectUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 工行NotifyServlet
 * 
 */
public class IcbcPayNotifyServlet extends VelocityServlet {
	private static final long serialVersionUID = -7996297934958609904L;
	private IFacade facade = IFacade.INSTANCE;
	private static final Log logger = LogFactory.getLog(IcbcPayNotifyServlet.class);
	
	protected Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context ctx) throws Exception {
		logger.debug("IcbcPayNotifyServlet!QueryString:" + request.getQueryString());
		
    	/**
    	 * 工行回调请求返回参数样例：
    	 * notifyData=Base64编码的通知结果报文&signMsg=加签后的通知信息；
    	 */
		String notifyDataBase64Str = getFilterParameter(request,"notifyData");// 回调参数：通知结果报文Base64str
		String encNotifyData = getFilterParameter(request,"signMsg");// 回调参数：通知信息
		
		// Decoding comes first because the signature is checked over the decoded GBK text, not
		// over the Base64 string; a failed decode returns null with nothing written to the
		// response.
		String decNotifyData = IcbcDirectUtil.decodeBase64Str(notifyDataBase64Str);
		if(decNotifyData == null){
			return null;
		}
		
		// The XML is parsed only after verification passes; a bad signature skips straight to the
		// final return null, so nothing is recorded and no body is written.
		if(IcbcDirectUtil.checkNotifyXML(decNotifyData, encNotifyData)){// 工行回调验签成功
			logger.debug("decNotifyData:" + decNotifyData);
			// 禁止DOCTYPE，防止外部实体注入
			SAXReader reader = new SAXReader();
			// With this feature set, a notification carrying any DOCTYPE makes read throw, and the
			// exception leaves handleRequest.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(decNotifyData));
			Element root = document.getRootElement();
			
			// dom4j's element() returns the first child of that name or null, so only the first
			// subOrderInfo is read, and a notification lacking any element on this path ends in a
			// NullPointerException.
			Element orderInfo= root.element("orderInfo");
			Element subOrderInfoList = orderInfo.element("subOrderInfoList");
			Element subOrderInfo = subOrderInfoList.element("subOrderInfo");
			String notifyOrderId = subOrderInfo.elementText("orderid");// 订单号
			
			Element bank = root.element("bank");
			String tranStat = bank.elementText("tranStat");// 交易状态
			logger.info("notifyOrderId = " + notifyOrderId + " ;tranStat = " + tranStat);
			
			// Any tranStat other than "1", "2" or "3", including a missing one (null), skips every
			// branch and returns null.
			if("1".equals(tranStat)){// 支付成功
				Bizorder bizorderForQuery = new Bizorder();
				bizorderForQuery.setExtpayorderid(notifyOrderId);
				// The success path needs a pending Bizorder matched on the bank's order id; when
				// none exists nothing is recorded, no message is sent and no callback URL is
				// written.
				Bizorder bizorder = IFacade.INSTANCE.findBizorder(bizorderForQuery);
				if(bizorder != null){
					logger.debug("ICBC B2C Transaction Success! OrderId:" + notifyOrderId);
					Extbankok extbankok = new Extbankok();// 工行支付成功表
					extbankok.setOrderId(bizorder.getExtpayorderid());
					// The bank reports the amount in fen, so "1250" becomes 12.5 yuan; a
					// non-numeric amount makes Double.valueOf throw.
					extbankok.setOrderAmt(Arith.div(Double.valueOf(subOrderInfo.elementText("amount")),100.0));// 金额:分转元
					extbankok.setTradeNo(bank.elementText("TranSerialNo"));// 业务流水号
					extbankok.setDealTime(orderInfo.elementText("orderDate"));
					extbankok.setBizOrderStatus("Y");
					extbankok.setMerAcct(subOrderInfo.elementText("merAcct"));
					// Taken from configuration, not from the bank's message.
					extbankok.setDataMerAcct(IcbcDirectUtil.dataMerAcct);
					// The success record is stored before the queue message and before the
					// redirect parameters are built, so the code that buildRedirectUrlParams reads
					// from the order tables reflects the state this call leaves.
					facade.moveExtbankreqToSuccess(extbankok);
					logger.debug("<============xunleipayid================>" + bizorder.getXunleipayid());
					// 将支付记录推送到消息队列中
					PayProxyJmsMessageSender.sendBizorderokByXunleiPayId(bizorder.getXunleipayid());
					String params = buildRedirectUrlParams(request, ctx, bizorder.getExtpayorderid());
					return getIcbcCallbackUrlTemplate(response, ctx, params);
				} else {
					logger.debug("ICBC B2C Transaction Confirm: bizorder is null! OrderId:" + notifyOrderId);
				}
			} else if("2".equals(tranStat)){// 支付失败
				logger.debug("ICBC B2C Transaction Failed!");
				// Only an existing Extbankreq is updated; when none matches the id, the callback
				// URL is still written, with whatever code buildRedirectUrlParams derives from the
				// tables.
				Extbankreq extbankreq = facade.getExtbankreqByOrderId(notifyOrderId);
				if(extbankreq != null){
					extbankreq.setExtbankStatus(BankpayConstant.PAY_STATUS_N);
					extbankreq.setTradeNo(bank.elementText("TranSerialNo"));// 业务流水号
					extbankreq.setDealTime(orderInfo.elementText("orderDate"));
					facade.updateExtbankreq(extbankreq);
				}
				String params = buildRedirectUrlParams(request, ctx, notifyOrderId);
				return getIcbcCallbackUrlTemplate(response, ctx, params);
			} else if("3".equals(tranStat)){// 交易可疑
				logger.debug("ICBC B2C Transaction is Dubious!");
				Extbankreq extbankreq = facade.getExtbankreqByOrderId(notifyOrderId);
				if(extbankreq != null){
					// Same steps as the failure branch, but the status is set to PAY_STATUS_C.
					extbankreq.setExtbankStatus(BankpayConstant.PAY_STATUS_C);
					extbankreq.setTradeNo(bank.elementText("TranSerialNo"));// 业务流水号
					extbankreq.setDealTime(orderInfo.elementText("orderDate"));
					facade.updateExtbankreq(extbankreq);
				}
				String params = buildRedirectUrlParams(request, ctx, notifyOrderId);
				return getIcbcCallbackUrlTemplate(response, ctx, params);
			}

		}
		return null;
	}
	
	/**
	 * Writes the configured callback base, a question mark and the encoded params as the whole
	 * response body, e.g. base?code=02&xunleiId=&orderId=&productName=&orderAmt=0.0&rUrl=; if
	 * params is null the body ends in "?null". A write failure is only logged, and null is
	 * returned in place of a template in every case.
	 */
	private Template getIcbcCallbackUrlTemplate(HttpServletResponse response, Context ctx, String params) {
		String callbackUrl = IcbcDirectUtil.icbcCallbackUrl + "?" + params;
		response.setContentType("text/html; charset=GBK");
		try {
			response.getWriter().write(callbackUrl);
			logger.debug("getIcbcCallbackUrlTemplate callbackUrl:" + callbackUrl);
		} catch (IOException e) {
			logger.debug("getIcbcCallbackUrlTemplate:" + e);
		}
		return null;
	}
	
	/**
	 * Chooses a result code for the order id: 01 while a Bizorder with that id exists, 02 when
	 * neither a Bizorder nor a Bizorderok matches, and 03 when the Bizorderok's bizno has no
	 * Copbizinfo. Otherwise the code is 00, the only case that also fills the amount, the display
	 * fields and the merchant redirect URL.
	 */
	private String buildRedirectUrlParams(HttpServletRequest request,Context context, String orderid) {
		logger.debug("enter bankpay buildRedirectUrlParams method!");
		String code = null;
		double orderAmt = 0d;
		String redirectUrl = null;			
		String xunleiId = null;
		String orderId = null;
		String productName = null;		

		Bizorder bizorderQuery = new Bizorder();
		bizorderQuery.setExtpayorderid(orderid);
		Bizorder bizorder = facade.findBizorder(bizorderQuery);
		
		if (bizorder != null) {
			code = "01";			
		} else {
			Bizorderok bizorderokForQuery = new Bizorderok();
			bizorderokForQuery.setExtpayorderid(orderid);
			Bizorderok bizorderok = facade.findBizorderok(bizorderokForQuery);
			if (bizorderok != null) {
				Copbizinfo copbizinfoForQuery = new Copbizinfo();
				copbizinfoForQuery.setBizno(bizorderok.getBizno());
				Copbizinfo copbizinfo = IFacade.INSTANCE.findCopbizinfo(copbizinfoForQuery);
				if (copbizinfo == null) {
					code = "03";
				} else {
					code = "00";
					orderAmt = bizorderok.getOrderamt();
					if (!StringTools.isEmpty(bizorderok.getFgurl())) {
						// Built only when the Bizorderok has a front-end URL; the amount goes in
						// as whole cents, so an orderamt of 12.5 is passed as "1250", together
						// with status "00" and the Copbizinfo key.
						redirectUrl = ProxyHelper.buildNotifyUrl(bizorderok.getPagecharset(), bizorderok
								.getFgurl(), bizorderok.getVersion(), bizorderok.getBizorderid(), ""
								+ Math.round(bizorderok.getOrderamt()*100.0), bizorderok.getOrdertime(), bizorderok
								.getXunleipayid(), bizorderok.getSuccesstime(), bizorderok.getExt1(),
								bizorderok.getExt2(), "00", "", copbizinfo.getBizkey(), bizorderok.getFareamt());
					}
					xunleiId = bizorderok.getUsershow();
					orderId = bizorderok.getBizorderid();
					productName = bizorderok.getProductname();
				}
			} else {
				code = "02";
			}
		}		
		
		// Every value is URL-encoded in GBK, with nulls sent as empty strings; orderAmt uses
		// String.valueOf, so codes other than 00 send 0.0.
		try {			
			return new StringBuilder("code=").append(URLEncoder.encode(code,"GBK"))
				.append("&xunleiId=").append(URLEncoder.encode(xunleiId == null ? "" : xunleiId,"GBK"))
				.append("&orderId=").append(URLEncoder.encode(orderId == null ? "" : orderId,"GBK"))
				.append("&productName=").append(URLEncoder.encode(productName == null ? "" : productName,"GBK"))
				.append("&orderAmt=").append(URLEncoder.encode(String.valueOf(orderAmt),"GBK"))
				.append("&rUrl=").append(URLEncoder.encode(redirectUrl == null ? "" : redirectUrl,"GBK")).toString();
		} catch (UnsupportedEncodingException e) {
			// A null here reaches getIcbcCallbackUrlTemplate and appears in the written URL as the
			// text null.
			return null;
		}
	}

}
