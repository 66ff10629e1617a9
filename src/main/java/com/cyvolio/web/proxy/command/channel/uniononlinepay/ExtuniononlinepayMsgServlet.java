/*
 * Serves a request asking the channel to send a message for an existing bind. handleRequest first
 * runs verifyRequest, which checks four parameters, the bind record and a signature. execute then
 * builds a send-message request with a fresh order id and sends it directly through
 * UnionPayService. Results are rendered through uniononlinepayMsgRes.html: result "00" with the
 * new order id on success, otherwise "10" with an error code and an empty order id.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.util.ProxyHelper;
import com.cyvolio.payproxy.util.SignatureHelper;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindok;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.web.proxy.util.TemplateUtil;
import com.cyvolio.web.proxy.util.VerifyBizUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uniononlinepay.dictonary.CustomerInfo;
import org.uniononlinepay.dictonary.UnionDataDictonary;
import org.uniononlinepay.service.UnionPayService;

public class ExtuniononlinepayMsgServlet extends VelocityServlet {

	private static final long serialVersionUID = -7787153084708029496L;
	private static final Logger LOG = LoggerFactory.getLogger(ExtuniononlinepayMsgServlet.class);

	@Override
	protected Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context ctx) throws Exception {
		response.setContentType("text/xml");
		String orderId;
		try{
			this.verifyRequest(request);
			orderId = this.execute(request);
			return this.getResultTemplate("00", UnionOnlinePayResCode.RTN00.getCode(), "success", ctx, orderId);
		}catch(UnionOnlinePayException e){
			LOG.error("",e);
			return this.getResultTemplate("10", e.getErrcode(), e.getMessage(), ctx, "");
		}catch(Exception e){
			LOG.error("",e);
			return this.getResultTemplate("10", UnionOnlinePayResCode.RTN99.getCode(), e.getMessage(), ctx, "");
		}
	}

	/**
	 * The response is logged through saveMessageRecord whatever respCode is. Only "00" returns the
	 * generated order id; any other code throws RTN10 carrying the code and message.
	 */
	private String execute(HttpServletRequest request) throws Exception {
		String xunleiid = request.getParameter("xunleiId");         				
		String bindid = request.getParameter("bindId");

		UnionDataDictonary data = new UnionDataDictonary();
        data.setFaceFileName("unionpaySendmsgReq.xml");
		data.setMerId(PropertieUtil.merId);
		data.setMerName(PropertieUtil.merName);
		data.setMerAbbr(PropertieUtil.merAbbr);
		String accNo = getBindInfo(bindid,xunleiid,"").getAcctNo();
		data.setAccNo(accNo);
		// A new pay id from ProxyHelper serves as this request's order id and is returned to the
		// caller on success.
		String orderId = ProxyHelper.getXunleiPayId();
		data.setOrderId(orderId);
		
		String txnTime = ExtuniononlinepayUtil.getTxnTime();
		data.setTxnTime(txnTime);   
		 
		String mobile = "";
		CustomerInfo customerInfo = new CustomerInfo();
		customerInfo.setCustomerInfo04(mobile); 
		String customer = UnionPayService.getCustomer(customerInfo);
		LOG.info("customer is:" + customer);
		data.setCustomerInfo(customer);
		data.setBindId(bindid);
		
		Map<String, String> resMap = UnionPayService.dirServiceRes(data);
		
		LOG.info("ExtuniononlinepayMsgServlet sendmessage Uniononlinepay Response:{}", resMap);
		String respCode = resMap.get("respCode");
		String respMsg	= resMap.get("respMsg");
		this.saveMessageRecord(xunleiid,bindid,txnTime,respCode,respMsg);
		if("00".equals(respCode)){
			return orderId;
		}else{
			String message = "respCode:" + respCode + ",respMsg:" + respMsg;
			throw new UnionOnlinePayException(message,UnionOnlinePayResCode.RTN10.getCode());
		}
		
	}
	
	/**
	 * Only writes a log line; nothing is stored.
	 */
	private void saveMessageRecord(String xunleiid,String bindid,String sendTime,String result,String respMsg){
		Object[] params={xunleiid,bindid,sendTime,result,respMsg};
		LOG.info("send message success!xunleiid:{},bindid:{},sendTime:{},result:{},respMsg:{}",params);
	}
	
	/**
	 * Queries one bind record by bind id, user id and status; verifyRequest treats a null result
	 * as RTN08.
	 */
	private Extuniononlinepaybindok getBindInfo(String bindid,String xunleiid,String status){
		Extuniononlinepaybindok bind=new Extuniononlinepaybindok();
		bind.setBindId(bindid);
		bind.setStatus(status);
		bind.setXunleiid(xunleiid);
		bind=IFacade.INSTANCE.findExtuniononlinepaybindok(bind);
		return bind;
	}	
	
	/**
	 * Parameters are checked in the order xunleiId, bindId, bizNo, signMsg, and each missing one
	 * gives RTN03 naming it. Then the bind must exist (RTN08) and must not have status STATUS_1
	 * (RTN06).
	 */
	private void verifyRequest(HttpServletRequest request) throws Exception {
		String xunleiid = getFilterParameter(request,"xunleiId");         				
		String bindid = getFilterParameter(request,"bindId");
		String bizNo = getFilterParameter(request,"bizNo");
		String signMsg = getFilterParameter(request,"signMsg");
		if(StringTools.isEmpty(xunleiid)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("xunleiid"),UnionOnlinePayResCode.RTN03.getCode());
		}
		if(StringTools.isEmpty(bindid)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("bindid"),UnionOnlinePayResCode.RTN03.getCode());
		}
		if(StringTools.isEmpty(bizNo)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("bizNo"),UnionOnlinePayResCode.RTN03.getCode());
		}
		if(StringTools.isEmpty(signMsg)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("signMsg"),UnionOnlinePayResCode.RTN03.getCode());
		}
		Extuniononlinepaybindok bind = getBindInfo(bindid,xunleiid,"");
		if(bind==null){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN08);
		}else{
			 String status=bind.getStatus();
			if(status.equals(ExtuniononlinepayUtil.STATUS_1)){
				throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN06);
			}
		}
		// bizNo must map to a key, or RTN19 is thrown. The signature is then checked over bindId,
		// xunleiId, bizNo and signMsg with that key, and a mismatch gives RTN13.
		String bizKey = VerifyBizUtil.getBizKey(bizNo);
		if(bizKey==null){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN19);
		}
		Map<String, String> signMap = new HashMap<String, String>();
		signMap.put("bindId",bindid);
		signMap.put("xunleiId",xunleiid);
        signMap.put("signMsg",signMsg);
        signMap.put("bizNo",bizNo);
        boolean signResult = SignatureHelper.checkSign(signMap, bizKey);
        if(!signResult)
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN13);
	}
	/**
	 * Sets result, errcode and orderid for the page. errmsg reaches only the log, and the page
	 * gets an empty errmsg.
	 */
	private Template getResultTemplate(String payresult,String errcode,String errmsg,Context ctx,String orderid){
		ctx.put("result", payresult);
		ctx.put("errcode", errcode);
		ctx.put("orderid", orderid);
		ctx.put("errmsg", "");
		Object[] logParam={payresult,errcode,errmsg,orderid};
		LOG.info("\n=====ExtuniononlinepayMsgServlet  with OrderId return[payresult:{},errcode:{},errmsg:{},orderid:{}]======",logParam);
		return TemplateUtil.getTemplate("uniononlinepayMsgRes.html");
	}
}
