package com.cyvolio.payproxy.constant;

/**
 * Status of a bank request.
 */
public class BankpayConstant {

	/** 等待银行返回 */
	public static final String PAY_STATUS_W = "W";

	/** 支付失败 */
	public static final String PAY_STATUS_N = "N";

	/** 支付可疑 */
	public static final String PAY_STATUS_C = "C";

}
