/*
 * Handles asynchronous payment notifications by checking that bindId, respCode and orderId are
 * present and verifying the signature over every request parameter with MpiUtil. Response codes
 * 00, 03 and 04 lead to a confirming query: if it succeeds, the binding is persisted and then the
 * order is marked successful; otherwise the order is suspended. Any other code marks the order
 * failed. Every outcome, including exceptions, renders payResponse.html with a result code placed
 * under "msg".
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.unionpay.mpi.MpiUtil;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.vo.Extuniononlinepaybind;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindok;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.web.proxy.util.TemplateUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 银联在线支付异步通知
 *
 */
public class ExtuniononlinepayAsyncResponseServlet extends VelocityServlet {
	
	private static final long serialVersionUID = 8677907079635390212L;
	private static final Logger LOG= LoggerFactory
			.getLogger(ExtuniononlinepayAsyncResponseServlet.class);

	@Override
	protected Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context ctx) throws Exception {
		// The reply is plain text because only the rendered result code is returned to the
		// notifier.
		response.setContentType("text/plain");
		try {
			// Throws UnionOnlinePayException with its own code when a field is missing or the
			// signature fails, so nothing below runs on an unverified request.
			Map<String, String> payRes = verifyRequestParam(request); // 验证从银联在线返回的地址是否合法，并且获取其中的参数
			
			String respCode=payRes.get("respCode");
			String respMsg=payRes.get("respMsg");
			String orderId=payRes.get("orderId");
			String txnAmt=payRes.get("txnAmt");
			
			// Packed into an array so the logger receives all four values for the four
			// placeholders.
			Object[] obj={respCode,respMsg,orderId,txnAmt};
			LOG.info("=====ExtuniononlinepayAsyncResponseServlet request[respCode:{},respMsg:{},orderId:{},txnAmt:{}]=====",obj);
			
			// Codes 00, 03 and 04 are not trusted alone: each is confirmed by querying the consume
			// result for this order and amount.
			if("00".equals(respCode)||
				"03".equals(respCode)||
				"04".equals(respCode))
			{
				//查询实际的消费情况，根据查询结果处理订单
				boolean isSuccess=ExtuniononlinepayUtil.queryConsume(orderId, txnAmt);
				if(isSuccess){
					// The binding is saved before the order is marked successful, so if saving
					// throws, executeSuccess is skipped and the catch blocks return an error code
					// instead.
					saveBindInfo(payRes);
					ExtuniononlinepayUtil.executeSuccess(orderId);
				}else{
					LOG.info("accoring to query result,orderid:{} was set to status:T",orderId);
					ExtuniononlinepayUtil.executeSusp(orderId);
				}
				
			}else{
				ExtuniononlinepayUtil.executeFail(orderId,respCode,respMsg);
			}
			return getRtnTemplate(ctx, UnionOnlinePayResCode.RTN200.getCode());
		} catch (UnionOnlinePayException e) {
			LOG.error("", e);
			return getRtnTemplate(ctx, e.getErrcode());
		} catch (Exception e) {
			LOG.error("", e);
			return getRtnTemplate(ctx, UnionOnlinePayResCode.RTN99.getCode());
		}
	}
	
	/**
	 * 绑定信息持久化
	 * @param payRes
	 * @throws Exception
	 */
	private void saveBindInfo(Map<String, String> payRes)throws Exception{
		String bindid=payRes.get("bindId");
		String payCardType=payRes.get("payCardType");
		Extuniononlinepaybindok bindokQuery=new Extuniononlinepaybindok();
		bindokQuery.setBindId(bindid);
		// A non-null result means this bindId was already moved, so repeated notifications for it
		// write nothing twice.
		bindokQuery=IFacade.INSTANCE.findExtuniononlinepaybindok(bindokQuery);
		
		if(bindokQuery!=null){
			LOG.info("=====bindid:{},has already in bindok table!=====",bindid);
			return;
		}
		
		// Throws with RTN02 when no pending binding exists for the bindId, which aborts the
		// success path.
		Extuniononlinepaybind bind=getBindInfo(bindid);
		Extuniononlinepaybindok bindok=new Extuniononlinepaybindok();
		bindok.setBindId(bindid);
		bindok.setBindtime(ExtuniononlinepayUtil.getTime());
		bindok.setAcctNo(payRes.get("accNo"));
		// The mobile comes from reqReserved and the issue code from reserved, both taken from the
		// notification fields.
		bindok.setMobile(payRes.get("reqReserved"));
		bindok.setIssueCode(payRes.get("reserved"));
		// These user fields come only from the stored pending binding, not from the notification.
		bindok.setXunleiid(bind.getXunleiid());
		bindok.setUsershow(bind.getUsershow());
		bindok.setAcctType(payCardType);
		bindok.setStatus(ExtuniononlinepayUtil.STATUS_0);
		LOG.info("\n======user bind info:{}=======",bindok);
		IFacade.INSTANCE.moveExtuniononlinepaybindToSuccess(bindok);
	}
	

	/**
	 * 验证从银联在线返回的地址是否合法，并且获取其中的参数
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	protected Map<String, String> verifyRequestParam(
			HttpServletRequest request) throws Exception {
		String bindId = getFilterParameter(request, "bindId");// 绑定标识ID
		String respCode=getFilterParameter(request, "respCode");
		String orderId=getFilterParameter(request,"orderId");

		
		// Each empty required field is reported with RTN03 and an illegal-parameter message naming
		// that field.
		if(StringTools.isEmpty(bindId)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("bindId"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		if(StringTools.isEmpty(respCode)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("respCode"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		if(StringTools.isEmpty(orderId)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("orderId"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		//验签
		Map<String, String> valideData = getRequestParamMap(request);
		if (!MpiUtil.validate(valideData, "UTF-8"))
		{
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN13);
		}
		
		return valideData;
	}
	
	/**
	 * 获取请求参数列表
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Map<String, String> getRequestParamMap(HttpServletRequest request) throws Exception {
		// With ISO-8859-1, every byte becomes one char, so the bytes can be recovered without loss
		// below.
		request.setCharacterEncoding("ISO-8859-1");
		String encoding = "UTF-8";
		Map<String, String> reqParam = new HashMap<String, String>();
		Enumeration<String> paramNames = request.getParameterNames();
        if (null != paramNames) {
            while (paramNames.hasMoreElements()) {
                String name = paramNames.nextElement();
                String rawValue = request.getParameter(name);
                
				//按ISO-8859-1取回原始字节，再以UTF-8重新解码
                String value = new String(rawValue.getBytes("ISO-8859-1"),encoding);
				reqParam.put(name, value);
            }
        }
        LOG.info("\n========ExtuniononlinepayAsyncResponseServlet uniononline pay response:{}=========",reqParam);
        return reqParam;
	}
	

	/**
	 * 根据绑定id获取绑定表中的绑定信息
	 * @param bindid
	 * @return
	 * @throws Exception
	 */
	private Extuniononlinepaybind getBindInfo(String bindid)throws Exception{
		// Lookup is by example: only bindId is set on the probe object, and null means no match.
		Extuniononlinepaybind bind=new Extuniononlinepaybind();
		bind.setBindId(bindid);
		bind=IFacade.INSTANCE.findExtuniononlinepaybind(bind);
		if(bind==null){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN02);
		}
		
		return bind;
	}
	
	/**
	 * 生成返回页面
	 * @param ctx
	 * @param payresult
	 * @return
	 */
	private Template getRtnTemplate(Context ctx, String payresult) {
		
		// The result code is exposed to the template as msg, and the same page serves every
		// outcome.
		ctx.put("msg", payresult);
		LOG.info("\n=====ExtuniononlinepayAsyncResponseServlet return[result:{}]======",payresult);
		return TemplateUtil.getTemplate("payResponse.html");
	}
	
	

}
