/*
 * Reads one pay request's parameters once, at construction, into fields of the same names. It
 * keeps the client address, the Velocity context and the response alongside them, so a pay command
 * works from this one object. Only orderTime can be changed afterwards.
 */
package com.cyvolio.web.proxy.command.vo;

import com.cyvolio.common.util.StringTools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

/**
 * A pay request: the request parameters of the same names, the client's address, the Velocity
 * context and the response.
 */
public class PayOrderRequest {

	/**
	 * Each String parameter is stored as the request gives it, untrimmed and unfiltered. It is
	 * null when the parameter is absent.
	 */
	private String xunleipayid;
	private String bankNo;
	private String userId;
	private String userName;
	/** 分 */
	private int orderAmt;
	private String productName;
	private String orderTime;
	private String payerContact;
	private String other1;
	private String other2;
	private String other3;
	private String clientIp;
	private Context context;
	private HttpServletResponse httpServletResponse;

	public PayOrderRequest(HttpServletRequest request, HttpServletResponse response, Context context) {
		xunleipayid = request.getParameter("xunleipayid");
		bankNo = request.getParameter("bankNo");
		userId = request.getParameter("userId");
		userName = request.getParameter("userName");
		String amount = request.getParameter("orderAmt");
		// When StringTools.isEmpty reports the text empty, the amount is 0. Otherwise
		// Integer.parseInt must accept it: 1250 gives 1250, but 12.5 or 1250 with a space throws
		// NumberFormatException. That exception leaves the constructor before any command step
		// runs.
		orderAmt = StringTools.isEmpty(amount) ? 0 : Integer.parseInt(amount);
		productName = request.getParameter("productName");
		orderTime = request.getParameter("orderTime");
		payerContact = request.getParameter("payerContact");
		other1 = request.getParameter("other1");
		other2 = request.getParameter("other2");
		other3 = request.getParameter("other3");
		// The address of the immediate peer. Behind a proxy, this is the proxy's address.
		clientIp = request.getRemoteAddr();
		// The servlet's context. Values that a command puts in it reach the template the servlet
		// renders.
		this.context = context;
		this.httpServletResponse = response;
	}

	public String getXunleipayid() {
		return xunleipayid;
	}

	public String getBankNo() {
		return bankNo;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public int getOrderAmt() {
		return orderAmt;
	}

	public String getProductName() {
		return productName;
	}

	public String getOrderTime() {
		return orderTime;
	}

	/**
	 * The only setter, so a command can replace the time that the request sent.
	 */
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getPayerContact() {
		return payerContact;
	}

	public String getOther1() {
		return other1;
	}

	public String getOther2() {
		return other2;
	}

	public String getOther3() {
		return other3;
	}

	public String getClientIp() {
		return clientIp;
	}

	public Context getContext() {
		return context;
	}

	public HttpServletResponse getHttpServletResponse() {
		return httpServletResponse;
	}

}
