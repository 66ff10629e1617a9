/*
 * Carries a UnionPay channel error message together with a result code string, given directly or
 * taken from a UnionOnlinePayResCode.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

public class UnionOnlinePayException extends Exception {

	private static final long serialVersionUID = 1L;

	// 错误代码

	private String errcode;

	public UnionOnlinePayException(String Msg, String errcode) {

		super(Msg);

		this.errcode = errcode;

	}

	public UnionOnlinePayException(UnionOnlinePayResCode resCode) {

		super(resCode.getMsg());

		this.errcode = resCode.getCode();

	}

	/**
	 * @return the errcode
	 */
	public String getErrcode() {
		return errcode;
	}

	@Override
	public String toString() {

		return "ExtumpException [errcode=" + this.getErrcode() + " errMsg=" + this.getMessage() + "]";
	}

}
