/*
 * Holds one extuniononlinepay row, a pending online payment. insertExtuniononlinepay inserts it
 * and updateExtuniononlinepay rewrites the row with the same orderid.
 * moveExtuniononlinepayToSuccess deletes it after copying its columns into the success row's null
 * properties.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table extuniononlinepay.
 */
public class Extuniononlinepay {

	/**
	 * The lower-case orderid is the key for both the update and the move, so the success object's
	 * orderid must be set.
	 */
	private String orderid;
	private String ext1;
	/**
	 * A Double, compared exactly when set in a find example.
	 */
	private Double orderamt;
	private String xunleiid;
	private String usershow;
	private String inputtime;
	private String orderstatus;
	private String errcode;
	private String errmsg;

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public Double getOrderamt() {
		return orderamt;
	}

	public void setOrderamt(Double orderamt) {
		this.orderamt = orderamt;
	}

	public String getXunleiid() {
		return xunleiid;
	}

	public void setXunleiid(String xunleiid) {
		this.xunleiid = xunleiid;
	}

	public String getUsershow() {
		return usershow;
	}

	public void setUsershow(String usershow) {
		this.usershow = usershow;
	}

	public String getInputtime() {
		return inputtime;
	}

	public void setInputtime(String inputtime) {
		this.inputtime = inputtime;
	}

	public String getOrderstatus() {
		return orderstatus;
	}

	public void setOrderstatus(String orderstatus) {
		this.orderstatus = orderstatus;
	}

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

}
