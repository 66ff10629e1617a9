/*
 * Holds one bizorder row for JdbcFacade, one column per property of the same name. findBizorder
 * matches its set properties, and updateBizorder locates the row by xunleipayid.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table bizorder.
 */
public class Bizorder {

	/**
	 * Key of updateBizorder, which rewrites every other property on the row with this xunleipayid.
	 */
	private String xunleipayid;
	private String extpayorderid;
	private String orderstatus;
	private String errcode;
	private String xunleiid;
	private String productname;
	private String fgurl;
	/**
	 * Double, so null means unset: a find example skips it, and updateBizorder writes it as NULL.
	 */
	private Double orderamt;

	public String getXunleipayid() {
		return xunleipayid;
	}

	public void setXunleipayid(String xunleipayid) {
		this.xunleipayid = xunleipayid;
	}

	public String getExtpayorderid() {
		return extpayorderid;
	}

	public void setExtpayorderid(String extpayorderid) {
		this.extpayorderid = extpayorderid;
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

	public String getXunleiid() {
		return xunleiid;
	}

	public void setXunleiid(String xunleiid) {
		this.xunleiid = xunleiid;
	}

	public String getProductname() {
		return productname;
	}

	public void setProductname(String productname) {
		this.productname = productname;
	}

	public String getFgurl() {
		return fgurl;
	}

	public void setFgurl(String fgurl) {
		this.fgurl = fgurl;
	}

	public Double getOrderamt() {
		return orderamt;
	}

	public void setOrderamt(Double orderamt) {
		this.orderamt = orderamt;
	}

}
