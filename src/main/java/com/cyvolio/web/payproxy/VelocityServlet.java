package com.cyvolio.web.payproxy;

import com.cyvolio.web.proxy.util.TemplateUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * Base of the pay proxy's servlets: templates from the classpath, answers written in the charset
 * that their content type names, and the helpers the servlets share.
 */
public abstract class VelocityServlet extends org.apache.velocity.servlet.VelocityServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void initVelocity(ServletConfig config) {
		TemplateUtil.init();
	}

	/**
	 * A servlet whose init-param queryEncoding names a charset has its query string and its body
	 * decoded in it.
	 */
	@Override
	protected void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (getInitParameter("queryEncoding") != null) {
			request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", getInitParameter("queryEncoding"));
			request.setCharacterEncoding(getInitParameter("queryEncoding"));
		}
		super.doRequest(request, response);
	}

	/**
	 * text/html in UTF-8; a servlet that sets another content type without a charset keeps UTF-8.
	 */
	@Override
	protected void setContentType(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/html");
		response.setCharacterEncoding(chooseCharacterEncoding(request));
	}

	/**
	 * @return the parameter trimmed, without the markup characters &lt; &gt; " and '; null when
	 *         absent
	 */
	protected String getFilterParameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? null : value.trim().replaceAll("[<>\"']", "");
	}

	/**
	 * @return the parameter of the query string decoded in charset, else the request's parameter
	 */
	protected String getCHSParameter(HttpServletRequest request, String name, String charset) throws UnsupportedEncodingException {
		String query = request.getQueryString();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), charset);
				}
			}
		}
		return request.getParameter(name);
	}

	protected Template getResultTemplate(String code, String redirectUrl, Context ctx, String xunleiId, String orderId,
			String productName, double orderAmt) {
		return getResultTemplate(code, redirectUrl, ctx, xunleiId, orderId, productName, String.valueOf(orderAmt));
	}

	protected Template getResultTemplate(String code, String redirectUrl, Context ctx, String xunleiId, String orderId,
			String productName, String orderAmt) {
		return getResultTemplate(code, redirectUrl, ctx, xunleiId, orderId, productName, orderAmt, "");
	}

	/**
	 * @return the result page: code 00 paid (on to redirectUrl when there is one), 01 being
	 *         processed, 02 no such payment, 03 business unknown
	 */
	protected Template getResultTemplate(String code, String redirectUrl, Context ctx, String xunleiId, String orderId,
			String productName, String orderAmt, String msg) {
		ctx.put("code", code);
		ctx.put("redirectUrl", redirectUrl);
		ctx.put("xunleiId", xunleiId);
		ctx.put("orderId", orderId);
		ctx.put("productName", productName);
		ctx.put("orderAmt", orderAmt);
		ctx.put("msg", msg);
		return TemplateUtil.getTemplate("payresult.html");
	}

}
