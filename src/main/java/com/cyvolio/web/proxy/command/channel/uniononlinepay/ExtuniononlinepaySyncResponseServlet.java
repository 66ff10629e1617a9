/*
 * Handles the browser's return from the UnionPay front-end payment and picks the result page to
 * show. handleRequest calls verifyRequestParam, which checks that respCode and orderId are present
 * and that the MpiUtil signature check passes on all request parameters. A respCode of "00" then
 * leads to getSuccResultTemplate, and any other code leads to getFailResultTemplate. Both look up
 * the order through getOrderInfo and either fill the Velocity context for a local page or build a
 * redirect URL to the order's fgUrl. Any exception on this path ends on the default failure page.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.unionpay.mpi.MpiUtil;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Bizorderok;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.web.proxy.util.TemplateUtil;

import java.net.URLEncoder;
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
 * The front-end synchronous response handler for uniononlinepay Pay.
 */
public class ExtuniononlinepaySyncResponseServlet extends VelocityServlet {

	private static final long serialVersionUID = 8677907079635390212L;

	private static final Logger log = LoggerFactory.getLogger(ExtuniononlinepaySyncResponseServlet.class);

	/*
	 * 取返回参数，验签，跳转
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.cyvolio.web.payproxy.VelocityServlet#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * org.apache.velocity.context.Context)
	 */
	protected Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context ctx) throws Exception {

		// Every failure, whether a missing parameter, a bad signature or an order that cannot be
		// found, is caught below, so the user always gets a page and never an error response.
		try {

			Map<String, String> payRes = verifyRequestParam(request);

			// 验签失败时会抛出UnionOnlinePayException

			String respCode = payRes.get("respCode");
			String respMsg = payRes.get("respMsg");
			String orderId = payRes.get("orderId");

			// Only the exact code "00" counts as success; an empty respCode never gets here
			// because verifyRequestParam rejects it.
			if ("00".equals(respCode)) {
				return getSuccResultTemplate(orderId, ctx);
			}
			log.info("uniononlinepay synresponse respCode:{},respMsg:{}", respCode, respMsg);

			// The gateway's respMsg becomes the message on the local failure page when the order
			// has no fgUrl.
			return getFailResultTemplate(respMsg, ctx, orderId);

		} catch (UnionOnlinePayException e) {

			log.error("", e);

			return getdefaultTemplate("系统异常,请稍后确定您的支付状态", ctx);

		} catch (Exception e) {

			log.error("", e);

			return getdefaultTemplate("系统异常,请稍后确定您的支付状态", ctx);

		}
	}

	/*
	 * 取返回参数
	 * 
	 * 验签
	 * 
	 * @return
	 */
	protected Map<String, String> verifyRequestParam(HttpServletRequest request) throws Exception {

		// Both required fields are checked before the signature so that a request missing either
		// fails with RTN03 rather than RTN13.
		String respCode = this.getFilterParameter(request, "respCode");

		String orderId = this.getFilterParameter(request, "orderId");

		if (StringTools.isEmpty(respCode)) {

			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("respCode"), UnionOnlinePayResCode.RTN03.getCode());
		}

		if (StringTools.isEmpty(orderId)) {

			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("orderId"), UnionOnlinePayResCode.RTN03.getCode());
		}

		// The signature is checked over the whole re-decoded parameter map, so every parameter the
		// gateway sent must be kept, unchanged, in this map.
		Map<String, String> valideData = this.getRequestParamMap(request);

		if (!MpiUtil.validate(valideData, "UTF-8")) {

			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN13);
		}

		return valideData;

	}

	// 获取请求参数

	private Map<String, String> getRequestParamMap(HttpServletRequest request) throws Exception {

		// Values are read as ISO-8859-1 and then re-decoded as UTF-8 below, so that UTF-8 bytes
		// read as Latin-1 are turned back into the original characters.
		request.setCharacterEncoding("ISO-8859-1");

		String encoding = "UTF-8";

		Map<String, String> reqParam = new HashMap<String, String>();

		Enumeration<String> paramNames = request.getParameterNames();

		if (null != paramNames) {

			while (paramNames.hasMoreElements()) {

				String name = paramNames.nextElement();

				String rawValue = request.getParameter(name);

				// Each value is turned into its ISO-8859-1 bytes and those bytes are read as
				// UTF-8.
				String value = new String(rawValue.getBytes("ISO-8859-1"), encoding);

				reqParam.put(name, value);

			}
		}

		log.info("\n========ExtuniononlinepaySyncResponseServlet request:{}=========", reqParam);

		return reqParam;

	}

	/**
	 * Gives the order's display fields, looking first in the successful-order table and then in
	 * the pending table by the pay id; if neither has it, throws RTN14, which handleRequest turns
	 * into the default failure page.
	 */
	private Map<String, String> getOrderInfo(String orderid) throws Exception {

		Map<String, String> map = new HashMap<String, String>();

		// 检验订单号是否存在

		Bizorderok bizorderok = new Bizorderok();

		bizorderok.setXunleipayid(orderid);

		bizorderok = IFacade.INSTANCE.findBizorderok(bizorderok);

		if (bizorderok == null) {

			Bizorder bizorder = new Bizorder();

			bizorder.setXunleipayid(orderid);

			bizorder = IFacade.INSTANCE.findBizorder(bizorder);

			if (bizorder == null) {

				throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN14);
			}

			map.put("xunleiId", bizorder.getXunleiid());

			map.put("productName", bizorder.getProductname());

			map.put("fgUrl", bizorder.getFgurl());

			map.put("orderAmt", bizorder.getOrderamt() + "");

		} else {

			map.put("xunleiId", bizorderok.getXunleiid());

			map.put("productName", bizorderok.getProductname());

			map.put("fgUrl", bizorderok.getFgurl());

			map.put("orderAmt", bizorderok.getOrderamt() + "");

		}

		return map;

	}

	/*
	 * 
	 * 返回页面模板
	 * 
	 * @param orderid
	 * 
	 * @param ctx
	 * 
	 * @return
	 */

	private Template getSuccResultTemplate(String orderid, Context ctx) throws Exception {

		// An order with no fgUrl shows the local success page; an order with one is sent on to
		// that URL.
		Map<String, String> orderInfo = this.getOrderInfo(orderid);

		String fgUrl = orderInfo.get("fgUrl");

		String xunleiId = orderInfo.get("xunleiId");

		String productName = orderInfo.get("productName");

		String orderAmt = orderInfo.get("orderAmt");

		if (StringTools.isEmpty(fgUrl)) {

			// 设置返回页面的内容

			ctx.put("orderAmt", orderAmt);

			ctx.put("orderId", orderid);

			ctx.put("xunleiId", xunleiId);

			ctx.put("productName", productName);

			Object[] logParam = { orderAmt, orderid, xunleiId, productName };

			log.info("\n=====ExtuniononlinepaySyncResponseServlet return[orderAmt:{},orderId:{},xunleiId:{},productName:{}]======", logParam);

			// 获取返回页面内容

			return TemplateUtil.getTemplate("successpage.html");

		} else {

			StringBuilder redUrl = new StringBuilder(fgUrl);

			// The first added parameter uses '?' only when fgUrl has no query yet, otherwise '&';
			// rtn=0 marks success for the receiving page.
			redUrl.append(fgUrl.indexOf('?') < 0 ? "?rtn=" : "&rtn=").append("0");

			redUrl.append("&orderAmt=").append(orderAmt);

			redUrl.append("&orderId=").append(orderid);

			// String.valueOf turns a null value into the text "null" before encoding, so
			// URLEncoder never gets null.
			redUrl.append("&xunleiId=").append(URLEncoder.encode(String.valueOf(xunleiId), "UTF-8"));

			redUrl.append("&productName=").append(URLEncoder.encode(String.valueOf(productName), "UTF-8"));

			ctx.put("redUrl", redUrl.toString());// 设置跳转URL地址

			log.info("\n=====ExtuniononlinepaySyncResponseServlet return[redUrl:{}]======", fgUrl);

			return TemplateUtil.getTemplate("uniononlinepaySynResponse.html");

		}

	}

	/*
	 * 
	 * 返回页面模板
	 * 
	 * @param errmsg
	 * 
	 * @param ctx
	 * 
	 * @param orderid
	 * 
	 * @return
	 */

	private Template getFailResultTemplate(String errmsg, Context ctx, String orderid) throws Exception {

		Map<String, String> orderInfo = this.getOrderInfo(orderid);

		String fgUrl = orderInfo.get("fgUrl");

		if (StringTools.isEmpty(fgUrl)) {

			// 设置返回页面的内容

			ctx.put("msg", errmsg);

			log.info("\n=====ExtuniononlinepaySyncResponseServlet return[errmsg:{}]======", errmsg);

			// 获取返回页面内容

			return TemplateUtil.getTemplate("failurepage.html");

		} else {

			// The failure redirect carries only rtn=1, using the same '?'/'&' rule as the success
			// URL; errmsg is not passed on.
			fgUrl = fgUrl + (fgUrl.indexOf('?') < 0 ? "?rtn=1" : "&rtn=1");

			ctx.put("redUrl", fgUrl);// 设置跳转URL地址

			log.info("\n=====ExtuniononlinepaySyncResponseServlet return[redUrl:{}]======", fgUrl);

			return TemplateUtil.getTemplate("uniononlinepaySynResponse.html");

		}

	}

	/*
	 * 
	 * 返回页面模板
	 * 
	 * @param errmsg
	 * 
	 * @param ctx
	 * 
	 * @return
	 */

	private Template getdefaultTemplate(String errmsg, Context ctx) {

		// 设置返回页面的内容

		ctx.put("msg", errmsg);

		log.info("\n=====ExtuniononlinepaySyncResponseServlet return[errmsg:{}]======", errmsg);

		// 获取返回页面内容

		return TemplateUtil.getTemplate("failurepage.html");

	}

}
