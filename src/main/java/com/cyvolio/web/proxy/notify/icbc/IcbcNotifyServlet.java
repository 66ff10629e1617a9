/*
 * Handles the bank's payment result callback. handleRequest decodes the Base64 notifyData,
 * verifies it against signMsg, parses the XML and branches on tranStat. On success it moves the
 * Extbankreq to success, queues the pay id over JMS and builds the result page through
 * immediatelyNotify. On a failed or dubious result it marks both the Extbankreq and the bizorder
 * with status N or C. immediatelyNotify re-reads the order to choose the result code and, for
 * completed orders, the merchant redirect URL. Unverified data or an unknown status yields a null
 * template.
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

import java.io.StringReader;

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
 * 直连工行，通知回调
 */
public class IcbcNotifyServlet extends VelocityServlet {
	private static final long serialVersionUID = -7996297934958609904L;
	private IFacade facade = IFacade.INSTANCE;
	private static final Log logger = LogFactory
			.getLog(IcbcNotifyServlet.class);/* 日志记录器 */

	@Override
	protected Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context ctx) throws Exception {
		// These stay null or zero in the failed and dubious branches, so their result page gets
		// code "01" with no redirect, user or product data.
		String code = null;
		double orderAmt = 0d;
		String redirectUrl = null, xunleiId = null, orderId = null, productName = null;

		logger.debug("IcbcPayNotifyServlet!QueryString:" + request.getQueryString());
		String notifyDataBase64Str = getFilterParameter(request, "notifyData");// notifyData值
		String encNotifyData = getFilterParameter(	request, "signMsg");// 数字签名值

		// Parsing and all database work happen only when this decode gives non-null text and the
		// signature check passes; otherwise the method falls through to return null.
		String decNotifyData = IcbcDirectUtil.decodeBase64Str(notifyDataBase64Str);

		boolean successFlag = false;
		if (decNotifyData != null) {// 检查验签是否通过
			successFlag = IcbcDirectUtil.checkNotifyXML(decNotifyData,encNotifyData);					
		}
		if(successFlag){
			logger.debug("decNotifyData:" + decNotifyData);	
			
			// 解析时不加载外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(decNotifyData));
			Element root = document.getRootElement(); //ebank
			Element orderInfo = root.element("orderInfo");
			Element subOrderInfoList = orderInfo.element("subOrderInfoList");
			// element() returns the first matching child, so only the first subOrderInfo's
			// orderid, amount and merAcct are used.
			Element subOrderInfo = subOrderInfoList.element("subOrderInfo");
			String notifyOrderId = subOrderInfo.elementText("orderid");						
				
			Element bank = root.element("bank");				
			
			String tranStat = bank.elementText("tranStat");			
				
			logger.info("notifyOrderId = " + notifyOrderId +" ;tranStat = "+tranStat);
			
			// tranStat values other than "1", "2" and "3" change nothing, and the method returns
			// null.
			if ("1".equals(tranStat)) {// 支付成功
				Bizorder bizorder;
				Bizorder bizorderForQuery = new Bizorder();
				// The notify orderid is matched against extpayorderid, which the request command
				// set to the same value as the order's pay id.
				bizorderForQuery.setExtpayorderid(notifyOrderId);				
				bizorder = IFacade.INSTANCE.findBizorder(bizorderForQuery);
			
				if(bizorder!=null){
					logger.debug("ICBC B2C Transaction Success! OrderId:"+notifyOrderId);				
					Extbankok extbankok = new Extbankok();				
					
					extbankok.setOrderId(bizorder.getExtpayorderid());
					// The amount is read from the same first subOrderInfo; for example, "1050"
					// becomes 10.5.
					extbankok.setOrderAmt(Arith.div(Double.valueOf(subOrderInfo.elementText("amount")), 100));// 工行记录的是分（需要转换）
					extbankok.setTradeNo(bank.elementText("TranSerialNo"));						
					extbankok.setDealTime(orderInfo.elementText("orderDate"));
					extbankok.setBizOrderStatus("Y");
					extbankok.setMerAcct(subOrderInfo.elementText("merAcct"));
					extbankok.setDataMerAcct(IcbcDirectUtil.dataMerAcct);
					
					
					// The success row is written before the JMS send, so an exception here stops
					// the method before any message is queued.
					this.facade.moveExtbankreqToSuccess(extbankok);// 更新extbankok
									
					logger.debug("<============xunleipayid================>" + bizorder.getXunleipayid());

					PayProxyJmsMessageSender.sendBizorderokByXunleiPayId(bizorder.getXunleipayid());// 只把讯雷支付号放进MQ
					
					// 返回同步通知
					return this.immediatelyNotify(request, ctx,bizorder.getExtpayorderid());		
					
				}else{
					// A verified success with no matching bizorder records nothing and falls
					// through to return null.
					logger.debug("ICBC B2C Transaction Confirm: bizorder is null! OrderId:"+notifyOrderId);
				}								
				
			}else if ("2".equals(tranStat)) {// 支付失败
				logger.debug("ICBC B2C Transaction Failed!");
				
				//更新状态为N
				Extbankreq extbankreq = this.facade.getExtbankreqByOrderId(notifyOrderId);
				if(extbankreq!=null){
					extbankreq.setExtbankStatus(BankpayConstant.PAY_STATUS_N);				
					extbankreq.setTradeNo(bank.elementText("TranSerialNo"));					
					extbankreq.setDealTime(orderInfo.elementText("orderDate"));				
					this.facade.updateExtbankreq(extbankreq);
				}
				Bizorder bizorder;
				Bizorder bizorderForQuery = new Bizorder();
				bizorderForQuery.setExtpayorderid(notifyOrderId);
				
				bizorder = IFacade.INSTANCE.findBizorder(bizorderForQuery);
				
				if(bizorder!=null){
					bizorder.setOrderstatus(BankpayConstant.PAY_STATUS_N);
					this.facade.updateBizorder(bizorder);
				}
				
				code = "01";
				return getResultTemplate(code, redirectUrl,ctx, xunleiId, orderId, productName, orderAmt);
				
			}else if ("3".equals(tranStat)) {// 支付可疑		
				logger.debug("ICBC B2C Transaction is Dubious!");
				
				//更新状态为C
				Extbankreq extbankreq = this.facade.getExtbankreqByOrderId(notifyOrderId);
				if(extbankreq!=null){
					extbankreq.setExtbankStatus(BankpayConstant.PAY_STATUS_C);				
					extbankreq.setTradeNo(bank.elementText("TranSerialNo"));					
					extbankreq.setDealTime(orderInfo.elementText("orderDate"));				
					this.facade.updateExtbankreq(extbankreq);
				}
				Bizorder bizorder;
				Bizorder bizorderForQuery = new Bizorder();
				bizorderForQuery.setExtpayorderid(notifyOrderId);
				
				bizorder = IFacade.INSTANCE.findBizorder(bizorderForQuery);
				
				if(bizorder!=null){
					bizorder.setOrderstatus(BankpayConstant.PAY_STATUS_C);
					this.facade.updateBizorder(bizorder);
				}
				
				code = "01";
				return getResultTemplate(code, redirectUrl, ctx, xunleiId,orderId, productName, orderAmt);
				
			}
			
	    }
		return null;

	}
	
	/**
	 * 走通知流程
	 * 
	 * @param request
	 * @param ctx
	 * @param bankOrderId
	 * @return
	 */
	private Template immediatelyNotify(HttpServletRequest request,Context ctx,String bankOrderId) {
		// The result code depends on where the order is found. If it is still in bizorder the code
		// is "01". If it is in bizorderok with a matching Copbizinfo the code is "00", with
		// amount, user, order and product filled in. If it is in bizorderok with no Copbizinfo the
		// code is "03", and if it is in neither the code is "02".
		String code = null;
		double orderAmt = 0d;
		String redirectUrl = null, xunleiId = null, orderId = null, productName = null;

		Bizorder bizorderQuery = new Bizorder();
		bizorderQuery.setExtpayorderid(bankOrderId);
		Bizorder bizorder = this.facade.findBizorder(bizorderQuery);
		if (null != bizorder) {
			code = "01";// 订单轧单
		} else {
			Bizorderok bizorderokForQuery = new Bizorderok();
			bizorderokForQuery.setExtpayorderid(bankOrderId);
			Bizorderok bizorderok = this.facade
					.findBizorderok(bizorderokForQuery);
			if (null != bizorderok) {
				Copbizinfo copbizinfoForQuery = new Copbizinfo();
				// The merchant record is found through the bizno stored on the completed order,
				// and its bizkey is passed to buildNotifyUrl.
				copbizinfoForQuery.setBizno(bizorderok.getBizno());

				Copbizinfo copbizinfo = IFacade.INSTANCE
						.findCopbizinfo(copbizinfoForQuery);
				if (copbizinfo == null) {
					code = "03";
				} else {
					code = "00";
					orderAmt = bizorderok.getOrderamt();
					// The redirect URL is built only when fgurl is non-empty. The amount is passed
					// in fen, rounded, e.g. 10.5 becomes "1050".
					if (!StringTools.isEmpty(bizorderok.getFgurl())) {
						redirectUrl = ProxyHelper
								.buildNotifyUrl(bizorderok.getPagecharset(),
										bizorderok.getFgurl(),
										bizorderok.getVersion(),
										bizorderok.getBizorderid(),
										String.valueOf(Math.round(bizorderok
												.getOrderamt() * 100)),
										bizorderok.getOrdertime(),
										bizorderok.getXunleipayid(),
										bizorderok.getSuccesstime(),
										bizorderok.getExt1(),
										bizorderok.getExt2(), "00", "",
										copbizinfo.getBizkey(),bizorderok.getFareamt());
					}
					xunleiId = bizorderok.getUsershow();
					orderId = bizorderok.getBizorderid();
					productName = bizorderok.getProductname();
				}
			} else {
				code = "02";// 无此支付记录！
			}
		}
		logger.info("icbc完成支付");
		// The amount goes out as a string by concatenation, so 10.5 becomes "10.5", and it stays
		// "0.0" unless a completed order with a merchant record was found.
		return getResultTemplate(code, redirectUrl,ctx, xunleiId, orderId, productName, orderAmt+"");
	}



}
