/*
 * Handles a bank's payment notification: the MSG parameter is parsed into a PaymentResult, and a
 * successful result moves the pending request into the success table, sends a JMS message and
 * renders a result page through immediatelyNotify. A failed result instead marks the pending
 * request and the business order with status N and returns no template. A success record that
 * already exists for the order counts as a repeat notification and only re-renders the page.
 * immediatelyNotify picks the page's result code from the tables the order is found in, and builds
 * a redirect URL only for completed orders.
 */
package com.cyvolio.web.proxy.notify.abc;

import com.hitrust.trustpay.client.b2c.PaymentResult;
import com.cyvolio.payproxy.constant.BankpayConstant;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.jms.send.PayProxyJmsMessageSender;
import com.cyvolio.payproxy.util.MiscUtility;
import com.cyvolio.payproxy.util.ProxyHelper;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Bizorderok;
import com.cyvolio.payproxy.vo.Copbizinfo;
import com.cyvolio.payproxy.vo.Extbankok;
import com.cyvolio.payproxy.vo.Extbankreq;
import com.cyvolio.util.Log;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.common.util.StringTools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;

public class ABCNotifyServlet extends VelocityServlet {
	private static Logger log = Log.getLogger();
	/**
	 * Shared by both methods, though immediatelyNotify also calls IFacade.INSTANCE directly for
	 * the Copbizinfo lookup.
	 */
	IFacade facade=IFacade.INSTANCE;
	@Override
	protected Template handleRequest(HttpServletRequest request,HttpServletResponse response, Context ctx) throws Exception {
		// These defaults are never reassigned in handleRequest, so each "02" page rendered here
		// gets a null URL, id and product name, and the amount "0.0" from String.valueOf(0.0).
		double orderAmt=0;
		String redirectUrl=null;
		String xunleiId=null;
		String productName=null;
		
		String MSG = request.getParameter("MSG");
		// ABC is only logged; the result is read from MSG alone.
		String ABC = request.getParameter("ABC");
		log.info("农行返回:MSG="+MSG+",ABC="+ABC);
		
		PaymentResult paymentResult = new PaymentResult(MSG);		
		if(paymentResult.isSuccess()){
            String amount = paymentResult.getValue("Amount");
            String batchNo = paymentResult.getValue("BatchNo");
            String orderId = paymentResult.getValue("OrderNo");
            String iRspRef = paymentResult.getValue("iRspRef");
            String hostDate = paymentResult.getValue("HostDate");
            
            // A success record already keyed by this OrderNo means the order was handled before,
            // so the else branch only renders the page.
            Extbankok okForQuery = new Extbankok();
            okForQuery.setOrderId(orderId);
            log.info("orderId=" + orderId);
            Extbankok extbankok = facade.findExtbankok(okForQuery);
            if (null == extbankok) {
            	Extbankreq extbankreqForQuery = new Extbankreq();
                extbankreqForQuery.setOrderId(orderId);
                Extbankreq extbankreq = facade.findExtbankreq(extbankreqForQuery);
                if (null != extbankreq) {
                	Bizorder bizorderForQuery = new Bizorder();
                    // The business order is linked to the request by matching its xunleipayid to
                    // the request's ext2 value, not by OrderNo.
                    bizorderForQuery.setXunleipayid(extbankreq.getExt2());
                    Bizorder bizorder = facade.findBizorder(bizorderForQuery);
                    log.info(bizorder + "====================" + orderId);
                    if (null == bizorder) {
                        log.info("ABC B2C Transaction Confirm: bizorder is null! OrderId:"
                                        + orderId);
                        return getResultTemplate("02", redirectUrl, ctx, xunleiId,orderId, productName, String.valueOf(orderAmt), "");
                    } else {
                        log.debug("ABC B2C Transaction Success! OrderId:"
                                        + orderId);
                        Extbankok newExtbankok = new Extbankok();

                        // 设置外部充值成功表信息
                        newExtbankok.setOrderId(bizorder.getExtpayorderid());
                        // Double.valueOf throws if Amount is null or not numeric, and that aborts
                        // the request before anything is persisted.
                        newExtbankok.setOrderAmt(Double.valueOf(amount));
                        newExtbankok.setTradeNo(iRspRef);
                        newExtbankok.setSuccessTime(MiscUtility.timeofnow());
                        newExtbankok.setDealTime(hostDate);                                   
                        newExtbankok.setBizOrderStatus("Y");
                        // The same BatchNo value fills both merchant account fields.
                        newExtbankok.setMerAcct(batchNo);
                        newExtbankok.setDataMerAcct(batchNo);
         
                        log.debug(newExtbankok.getDealTime());
                        // HostDate may be absent, so a null deal time is stored as an empty
                        // string.
                        if (null == newExtbankok.getDealTime()) {
                            newExtbankok.setDealTime("");
                        }
                        // The success record is persisted before the JMS message is sent, so
                        // anything reacting to the message can already find it.
                        facade.moveExtbankreqToSuccess(newExtbankok);
    	                log.debug("<============xunleipayid================>"+bizorder.getXunleipayid());
    	                PayProxyJmsMessageSender.sendBizorderokByXunleiPayId(bizorder.getXunleipayid());
						return immediatelyNotify(request, ctx, bizorder
								.getExtpayorderid());
                    }
                }else{
                	log.debug("ABC请求表为空"+orderId);
                	return getResultTemplate("02", redirectUrl, ctx, xunleiId,orderId, productName, String.valueOf(orderAmt), "");
                }
			}else{
				log.debug("此定单已经处理"+orderId);
				// Here the notification's own OrderNo is passed, whereas the new-success path
				// passes the business order's extpayorderid.
				return immediatelyNotify(request, ctx, orderId);
			}
		} else {
			// Failure path: whatever order number, reference and host date came back are recorded
			// against the order.
			String orderId = paymentResult.getValue("OrderNo");
            String iRspRef = paymentResult.getValue("iRspRef");
            String hostDate = paymentResult.getValue("HostDate"); 
			// Without an OrderNo nothing can be matched, so nothing is updated.
			if(!StringTools.isEmpty(orderId)) {
				Extbankreq extbankreqForQuery=new Extbankreq();
				Extbankreq extbankreq = null;
				extbankreqForQuery.setOrderId(orderId);
				extbankreq = facade.findExtbankreq(extbankreqForQuery);
				if (extbankreq != null) {
					extbankreq.setExtbankStatus(BankpayConstant.PAY_STATUS_N);
					// Only non-empty values overwrite the stored trade number and deal time.
					if (!StringTools.isEmpty(iRspRef)) {
						extbankreq.setTradeNo(iRspRef);
					}
					if (!StringTools.isEmpty(hostDate)) {
						extbankreq.setDealTime(hostDate);
					}
					facade.updateExtbankreq(extbankreq);
				}
				// The business order is looked up by extpayorderid and updated even when no
				// request record was found.
				Bizorder bizorderForQuery = new Bizorder();
				bizorderForQuery.setExtpayorderid(orderId);
				Bizorder bizorder = facade
						.findBizorder(bizorderForQuery);
				if (bizorder != null) {
					bizorder.setOrderstatus(BankpayConstant.PAY_STATUS_N);
					facade.updateBizorder(bizorder);
				}
			}
		}
		// Only the failure branch reaches here, and it returns a null template.
		return null;
	}
	
	/**
	 * Looks for the order first among pending business orders, then among completed ones, and
	 * fills the result page from the completed record.
	 */
	private Template immediatelyNotify(HttpServletRequest request,Context ctx,String bankOrderId) {
		log.debug("enter bankpay return resp method!");
		String code = null;
		double orderAmt = 0;
		String redirectUrl = null;
		String xunleiId = null;
		String orderId = null;
		String productName = null;
		Bizorder bizorderQuery = new Bizorder();
		bizorderQuery.setExtpayorderid(bankOrderId);
		Bizorder bizorder = facade.findBizorder(bizorderQuery);
		if (null != bizorder) {
			// The business order is still in the pending table.
			code = "01";
		} else {
			Bizorderok bizorderokForQuery = new Bizorderok();
			bizorderokForQuery.setExtpayorderid(bankOrderId);
			Bizorderok bizorderok = facade
					.findBizorderok(bizorderokForQuery);
			if (null != bizorderok) {
				Copbizinfo copbizinfoForQuery = new Copbizinfo();
				copbizinfoForQuery.setBizno(bizorderok.getBizno());
				Copbizinfo copbizinfo = IFacade.INSTANCE
						.findCopbizinfo(copbizinfoForQuery);
				// The order is complete, but no Copbizinfo exists for its bizno, so no bizkey is
				// available to build the redirect.
				if (null == copbizinfo) {
					code = "03";
				} else {
					code = "00";
					orderAmt = bizorderok.getOrderamt();
					if (!StringTools.isEmpty(bizorderok.getFgurl())) {
						// The amount goes out in integer hundredths; Math.round matters because
						// 0.29 * 100 evaluates to 28.999999999999996, which rounds to 29 but would
						// truncate to 28.
						redirectUrl = ProxyHelper.buildNotifyUrl(bizorderok
								.getPagecharset(), bizorderok.getFgurl(),
								bizorderok.getVersion(), bizorderok
										.getBizorderid(), String
										.valueOf(Math.round(bizorderok
												.getOrderamt() * 100)),
								bizorderok.getOrdertime(), bizorderok
										.getXunleipayid(), bizorderok
										.getSuccesstime(), bizorderok
										.getExt1(), bizorderok.getExt2(),
								"00", "", copbizinfo.getBizkey(),
								bizorderok.getFareamt());
					}
					xunleiId = bizorderok.getUsershow();
					orderId = bizorderok.getBizorderid();
					productName = bizorderok.getProductname();
				}
			} else {
				// The order is in neither table.
				code = "02";
			}
		}
		return getResultTemplate(code, redirectUrl, ctx, xunleiId,orderId, productName, String.valueOf(orderAmt), "");
	}

}
