/*
 * Holds one bizorderok row, which JdbcFacade only reads. findBizorderok returns the first row
 * matching the non-empty properties, and IFacade has no insert or update for this table.
 * Properties map to columns of the same lower-case names.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table bizorderok.
 */
public class Bizorderok {

	/**
	 * When set in a find example, xunleipayid narrows the match to that pay id.
	 */
	private String xunleipayid;
	private String extpayorderid;
	private String bizno;
	private String bizorderid;
	/**
	 * These are Doubles, so null leaves them out of a find example, while a set value must equal
	 * the stored one exactly.
	 */
	private Double orderamt;
	private Double fareamt;
	private String fgurl;
	private String pagecharset;
	private String version;
	/**
	 * Times are plain strings, so a find example matches them as text, character for character.
	 */
	private String ordertime;
	private String successtime;
	/**
	 * ext1 and ext2 are ignored in a find example when null or empty, so they cannot be used to
	 * look up rows with blank values.
	 */
	private String ext1;
	private String ext2;
	private String usershow;
	private String xunleiid;
	private String productname;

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

	public String getBizno() {
		return bizno;
	}

	public void setBizno(String bizno) {
		this.bizno = bizno;
	}

	public String getBizorderid() {
		return bizorderid;
	}

	public void setBizorderid(String bizorderid) {
		this.bizorderid = bizorderid;
	}

	public Double getOrderamt() {
		return orderamt;
	}

	public void setOrderamt(Double orderamt) {
		this.orderamt = orderamt;
	}

	public Double getFareamt() {
		return fareamt;
	}

	public void setFareamt(Double fareamt) {
		this.fareamt = fareamt;
	}

	public String getFgurl() {
		return fgurl;
	}

	public void setFgurl(String fgurl) {
		this.fgurl = fgurl;
	}

	public String getPagecharset() {
		return pagecharset;
	}

	public void setPagecharset(String pagecharset) {
		this.pagecharset = pagecharset;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOrdertime() {
		return ordertime;
	}

	public void setOrdertime(String ordertime) {
		this.ordertime = ordertime;
	}

	public String getSuccesstime() {
		return successtime;
	}

	public void setSuccesstime(String successtime) {
		this.successtime = successtime;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getUsershow() {
		return usershow;
	}

	public void setUsershow(String usershow) {
		this.usershow = usershow;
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

}
