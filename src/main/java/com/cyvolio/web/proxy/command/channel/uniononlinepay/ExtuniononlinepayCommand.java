/*
 * Handles a pay-order request for the union online-pay channel in one of two modes, chosen by
 * whether other2 (a bind id) is empty. verifyData validates the request and builds a
 * UnionDataDictonary; in the empty case it also inserts a new bind record. saveChannelBizorder
 * stores the pending order with status "W". dealTemplate then either renders a redirect page for a
 * new bind, or sends a direct consume request and settles the order from the response code and a
 * follow-up query. other3 is an account type in new-bind mode but a caller order id in
 * existing-bind mode.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.cyvolio.common.util.Sheet;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.vo.Extuniononlinepay;
import com.cyvolio.payproxy.vo.Extuniononlinepaybind;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindok;
import com.cyvolio.payproxy.vo.Extuniononlinepayok;
import com.cyvolio.web.proxy.command.abstracts.AbstractCommand;
import com.cyvolio.web.proxy.command.vo.DefaultChannelData;
import com.cyvolio.web.proxy.command.vo.PayOrderRequest;
import com.cyvolio.web.proxy.util.TemplateUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uniononlinepay.dictonary.CustomerInfo;
import org.uniononlinepay.dictonary.UnionDataDictonary;
import org.uniononlinepay.service.UnionPayService;

public class ExtuniononlinepayCommand extends AbstractCommand {
	private static final Logger log = LoggerFactory.getLogger(ExtuniononlinepayCommand.class);

    /**
     * A UnionOnlinePayException from validation or data building becomes a result page with result
     * "10", stored as the back template, and the dictionary stays unset. Other exceptions
     * propagate to the caller.
     */
    protected DefaultChannelData verifyData(PayOrderRequest payOrderRequest) throws Exception {
		ExtuniononlinepayChannelData extUnionData = new ExtuniononlinepayChannelData(); 
		extUnionData.setPayOrderRequest(payOrderRequest);
		try{
			UnionDataDictonary data = getUnionOnlinePayData(payOrderRequest);
			extUnionData.setUnionDataDictonary(data);
		}catch(UnionOnlinePayException e){
			Template template = this.getResultTemplate(payOrderRequest, "10", e.getErrcode(), e.getMessage());
			extUnionData.setBackTemplate(template);
		}
		return extUnionData;
	}

	/**
	 * Reads the order time that getUnionOnlinePayData wrote into the request, so verifyData must
	 * run first on the same request.
	 */
	protected void saveChannelBizorder(DefaultChannelData channelData) throws Exception {
		ExtuniononlinepayChannelData extUnionData=(ExtuniononlinepayChannelData)channelData;
		PayOrderRequest payOrderRequest=extUnionData.getPayOrderRequest();
		Extuniononlinepay extuniononlinepay = new Extuniononlinepay();
		extuniononlinepay.setOrderid(payOrderRequest.getXunleipayid());
		String orderAmt = ExtuniononlinepayUtil.formatOrderAmt(payOrderRequest.getOrderAmt());
		extuniononlinepay.setOrderamt(new Double(orderAmt));
		extuniononlinepay.setXunleiid(payOrderRequest.getUserId());
		extuniononlinepay.setUsershow(payOrderRequest.getUserName());
		extuniononlinepay.setInputtime(payOrderRequest.getOrderTime());
		extuniononlinepay.setOrderstatus("W");
		String bindId = payOrderRequest.getOther2();
		// Ext1 holds the same id that getUnionOnlinePayData sent as the union order id: other3
		// when a bind id was given, otherwise the pay id. checkOrderExist searches this column to
		// reject reuse.
		if(StringTools.isNotEmpty(bindId))
			extuniononlinepay.setExt1(payOrderRequest.getOther3());
		else
			extuniononlinepay.setExt1(payOrderRequest.getXunleipayid());
		IFacade.INSTANCE.insertExtuniononlinepay(extuniononlinepay);
	}
	
	/**
	 * The face file name set in getUnionOnlinePayData selects the branch. The bind-consume file
	 * means a browser redirect form; any other file means a direct server request whose response
	 * settles the order.
	 */
	protected void dealTemplate(DefaultChannelData channelData) throws Exception {
		ExtuniononlinepayChannelData extUnionData = (ExtuniononlinepayChannelData)channelData;
		PayOrderRequest payOrderRequest = extUnionData.getPayOrderRequest();
		UnionDataDictonary data = extUnionData.getUnionDataDictonary();
		try{
			if(data.getFaceFileName().equals("unionpayBindConsumeReq.xml")){
				Map<String, String> params = UnionPayService.redService(data);
				Template template = this.getRedirectTemplate(payOrderRequest, params);
				extUnionData.setTemplate(template);
			}else{
				Map<String, String> resMap = UnionPayService.dirServiceRes(data);
				log.info("consume Uniononlinepay Response:{}", resMap);
				String orderid = data.getOrderId();
				
				String respCode = resMap.get("respCode");
				String respMsg	= resMap.get("respMsg");
				String txnAmt = resMap.get("txnAmt");
				
				// Codes 00, 03 and 04 are not trusted on their own. The order is marked successful
				// only if queryConsume confirms it for the returned txnAmt; otherwise executeSusp
				// marks it suspended and RTN16 is reported.
				if("00".equals(respCode) || "03".equals(respCode) || "04".equals(respCode)){
					boolean queryResult = ExtuniononlinepayUtil.queryConsume(orderid,txnAmt);
					if(queryResult){
						ExtuniononlinepayUtil.executeSuccess(orderid);
						Template template = this.getResultTemplate(payOrderRequest, "00", UnionOnlinePayResCode.RTN00.getCode(), "success");
						extUnionData.setTemplate(template);
					}else{
						log.info("accoring to query result,orderid:{} was set to status:{}",orderid,"T");
						ExtuniononlinepayUtil.executeSusp(orderid);
						String message = "respCode is " + respCode + ",but query return fail!";
						Template template = this.getResultTemplate(payOrderRequest, "10", UnionOnlinePayResCode.RTN16.getCode(), message);
						extUnionData.setTemplate(template);
					}
				}else{
					// Any other respCode marks the order failed with the returned code and
					// message, and reports RTN10 carrying both.
					String message = "Uniononlinepay response[respCode:" + respCode + ",respMsg:" + respMsg + "]";
					ExtuniononlinepayUtil.executeFail(orderid, respCode,respMsg);
					Template template = this.getResultTemplate(payOrderRequest, "10", UnionOnlinePayResCode.RTN10.getCode(), message);
					extUnionData.setTemplate(template);		
				}
		    }
		}catch(UnionOnlinePayException e){
			log.error("",e);
			Template template = this.getResultTemplate(payOrderRequest, "10", e.getErrcode(), e.getMessage());
			extUnionData.setTemplate(template);
		}catch(Exception e){
			log.error("",e);
			Template template = this.getResultTemplate(payOrderRequest, "10", UnionOnlinePayResCode.RTN07.getCode(), UnionOnlinePayResCode.RTN07.getMsg());
			extUnionData.setTemplate(template);	
		}
	}

	
	/**
	 * Validates first, then fills the dictionary. It also overwrites the request's order time with
	 * the formatted transaction time, so the stored order matches the time sent to the channel.
	 */
	private UnionDataDictonary getUnionOnlinePayData(PayOrderRequest request) throws Exception {
		this.validateParam(request);
		String message = request.getOther1();
		String bindId = request.getOther2();
		String mobile = request.getPayerContact();
		String issueCode = request.getBankNo();
		String acctType = request.getOther3();
		UnionDataDictonary data = new UnionDataDictonary();
		
		data.setMerId(PropertieUtil.merId);
		String orderTime=ExtuniononlinepayUtil.getTxnTime();
		request.setOrderTime(ExtuniononlinepayUtil.formatTime(orderTime));
		data.setTxnTime(orderTime);
		data.setTxnAmt(String.valueOf(request.getOrderAmt()));
		
		data.setIssInsCode(issueCode);
		String xunleiid = request.getUserId();
		// New-bind mode: the pay id becomes both the bind id and the order id. A bind record with
		// mobile, account type and issuer code is inserted before any payment request goes out.
		if (StringTools.isEmpty(bindId)){
			bindId = request.getXunleipayid();	
			Extuniononlinepaybind bindVO = new Extuniononlinepaybind();
			bindVO.setBindId(bindId);
			bindVO.setBindtime(ExtuniononlinepayUtil.getTime());
			bindVO.setMobile(mobile);
			bindVO.setUsershow(request.getUserName());
			bindVO.setXunleiid(xunleiid);
			bindVO.setAcctType(acctType);
			bindVO.setIssueCode(issueCode);
			IFacade.INSTANCE.insertExtuniononlinepaybind(bindVO);
			data.setBindId(bindId);
			data.setPayCardType(acctType);
			data.setOrderId(request.getXunleipayid());
			
			data.setFaceFileName("unionpayBindConsumeReq.xml");
			data.setFrontUrl(PropertieUtil.fgUrl);
			data.setBackUrl(PropertieUtil.bgUrl);
			data.setReqReserved(mobile);
			data.setReserved(issueCode);
		}else{
			// validateParam has already rejected a missing bind record for this bind id and user,
			// so bindok is non-null here.
			Extuniononlinepaybindok bindok  = this.getBindInfo(bindId, xunleiid, "");
			data.setPayCardType(bindok.getAcctType());
			data.setBindId(bindId);
			data.setOrderId(request.getOther3());
			data.setFaceFileName("unionpayConsumeReq.xml");
			String accNo = bindok.getAcctNo();
			data.setBackUrl(PropertieUtil.bgUrl);
			data.setAccNo(accNo);
			CustomerInfo customerInfo = new CustomerInfo();
			customerInfo.setCustomerInfo05(message);
			String customer = UnionPayService.getCustomer(customerInfo);
			data.setCustomerInfo(customer);
		}
		log.info("UserId [" + request.getUserId() + "] UserName[" + request.getUserName() + "] bindId is [" + bindId + "]");

		return data;
	}

	/**
	 * Checks run in a fixed order, and the first failure throws a UnionOnlinePayException with its
	 * result code. The issuer code is required and must pass validateIssueCode in both modes.
	 */
	protected void validateParam(PayOrderRequest request) throws Exception  {
		String bindId = request.getOther2();
		String xunleiid = request.getUserId();
		String mobile = request.getPayerContact();
		String other3 = request.getOther3();
		String message = request.getOther1();
		String issueCode = request.getBankNo();
        if(StringTools.isEmpty(issueCode)){
        	throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN18);
        }else{
        	if(!ExtuniononlinepayUtil.validateIssueCode(issueCode)){
        		throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN25);
        	}
        }	
        
		// New-bind mode requires a valid mobile and a valid account type in other3. The number of
		// binds this user already has for this issuer must also pass checkBindLimit, or RTN05 is
		// thrown.
		if (StringTools.isEmpty(bindId)){
			if(StringTools.isEmpty(mobile)){
	        	throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN17);
	        }else{
	        	if(!ExtuniononlinepayUtil.isMobile(mobile)){
	        		throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN20);
	        	}
	        }
	        
			if(StringTools.isEmpty(other3)){
	        	throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN23);
	        }else{
	        	if(!ExtuniononlinepayUtil.isAcctType(other3)){
	        		throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN24);
	        	}
	        }
			
			int bindrecord = getBindCount(xunleiid,issueCode);
			if(!ExtuniononlinepayUtil.checkBindLimit(bindrecord)){
				throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN05);
			}
		}else{
			// Existing-bind mode requires a bind record whose status is not STATUS_1, a valid
			// other1 message, and an other3 that is a well-formed order id not yet used.
			Extuniononlinepaybindok bindok = this.getBindInfo(bindId, xunleiid, "");
			 if(bindok == null){
		        	throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN08);
			 }else{
				 String status = bindok.getStatus();
				 if(status.equals(ExtuniononlinepayUtil.STATUS_1)){
			        	throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN06);
				 }
			 }
			 
			if(StringTools.isEmpty(message)){
		    	throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN11);
		 	}else if(!ExtuniononlinepayUtil.validateMsg(message)){
		        throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN21);
		 	}
			// other3 is reused as the union order id, so a value found in either the pending table
			// or the success table is rejected with RTN28.
			if(!ExtuniononlinepayUtil.isRightOrderId(other3)){
				throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN27);
			}else if(this.checkOrderExist(other3)){
				throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN28);
			}
		}

	}
	/**
	 * Looks up the id in the Ext1 column of the pending table first, then of the success table,
	 * and returns true on the first match.
	 */
	private boolean checkOrderExist(String orderId) {
		Extuniononlinepay extuniononlinepay = new Extuniononlinepay();
		extuniononlinepay.setExt1(orderId);
		extuniononlinepay = IFacade.INSTANCE.findExtuniononlinepay(extuniononlinepay);
		if(extuniononlinepay!=null){
			log.info("according to orderId:{},order has aleady exist in Extuniononlinepay!",orderId);
			return true;
		}
		Extuniononlinepayok extuniononlinepayok = new Extuniononlinepayok();
		extuniononlinepayok.setExt1(orderId);
		extuniononlinepayok = IFacade.INSTANCE.findExtuniononlinepayok(extuniononlinepayok);
		if(extuniononlinepayok!=null){
			log.info("according to orderId:{},order has aleady exist in Extuniononlinepayok!",orderId);
			return true;
		}else
			return false;
	}
	/**
	 * Queries one bind record by bind id, user id and the given status, and returns whatever the
	 * facade finds; validateParam treats null as RTN08.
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
	 * Counts the user's bind records for one issuer; a null or empty collection counts as 0.
	 */
	private int getBindCount(String xunleiid,String issueCode){
		Extuniononlinepaybindok data = new Extuniononlinepaybindok();
		data.setXunleiid(xunleiid);
		data.setIssueCode(issueCode);
		Sheet<Extuniononlinepaybindok> sheet = IFacade.INSTANCE.queryExtuniononlinepaybindok(data,null);
		Collection<Extuniononlinepaybindok> col = sheet.getDatas();
		if(col != null && col.size() > 0){
			return col.size();
		}else
			return 0;
	}
	
	/**
	 * Puts result and errcode into the Velocity context for payrequest.html. errmsg reaches only
	 * the log, and the page gets an empty errmsg.
	 */
	private Template getResultTemplate(PayOrderRequest payOrderRequest,String payresult,String errcode,String errmsg){
		Context ctx = payOrderRequest.getContext();
		HttpServletResponse response = payOrderRequest.getHttpServletResponse();
		ctx.put("result", payresult);
		ctx.put("errcode", errcode);
		ctx.put("errmsg", "");
		response.setContentType("text/xml");
		Object[] logParam={payresult,errcode,errmsg};
		log.info("\n=====ExtuniononlinepayServer return[payresult:{},errcode:{},errmsg:{}]======",logParam);
		return TemplateUtil.getTemplate("payrequest.html");
	}
	
	/**
	 * Copies every entry returned by UnionPayService.redService into the Velocity context, so
	 * directYLpayrequest.html can render them as the redirect parameters.
	 */
	private Template getRedirectTemplate(PayOrderRequest payOrderRequest,Map<String, String> params){
		Context ctx = payOrderRequest.getContext();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = params.get(key);
			ctx.put(key, value);
		}
		
		HttpServletResponse response = payOrderRequest.getHttpServletResponse();
		response.setContentType("text/html");
		log.info("\n=====ExtuniononlinepayServer redirect hidden params:{}======",params);
		return TemplateUtil.getTemplate("directYLpayrequest.html");
	}
}
