/*
 * Shows the payment result page to the browser sent to the callback URL. It reads the code, user,
 * order, product, amount and redirect parameters written by IcbcPayNotifyServlet, decoding all but
 * code as GBK to match their encoding there, then returns the template chosen by the inherited
 * getResultTemplate.
 */
package com.cyvolio.web.proxy.notify.icbc;

import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.web.payproxy.VelocityServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

public class IcbcPayResultServlet extends VelocityServlet {
	private static final long serialVersionUID = -2217892485283487303L;
	private static final Log logger = LogFactory.getLog(IcbcPayResultServlet.class);
	private IFacade facade = IFacade.INSTANCE;

	protected Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context ctx) throws Exception {
		String code = getFilterParameter(request,"code");   
		String xunleiId = getCHSParameter(request,"xunleiId","GBK");
		String orderId = getCHSParameter(request,"orderId","GBK");
		String productName = getCHSParameter(request,"productName","GBK");
		String orderAmt = getCHSParameter(request,"orderAmt","GBK");
		// rUrl holds the merchant notify URL that the notify servlet encoded, or an empty value
		// when none was built.
		String rUrl = getCHSParameter(request,"rUrl","GBK");
		
		return getResultTemplate(code, rUrl, ctx, xunleiId, orderId, productName, orderAmt);	
	}
}
