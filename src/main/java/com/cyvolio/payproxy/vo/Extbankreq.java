/*
 * Holds one extbankreq row, a pending bank request. insertExtbankreq writes its non-null
 * properties, updateExtbankreq rewrites all of them on the row with the same orderId, and
 * getExtbankreqByOrderId reads it back. moveExtbankreqToSuccess later deletes the row after
 * copying matching columns into an extbankok row.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table extbankreq.
 */
public class Extbankreq {

	/**
	 * Key for update, lookup and move; getExtbankreqByOrderId returns null when it is null or
	 * empty.
	 */
	private String orderId;
	/**
	 * xunleiPayId, bankNo, extbankStatus, inputIp, inputTime, productDesc, userShow, ext1 and ext2
	 * have no Extbankok property, so a move to extbankok leaves them behind.
	 */
	private String xunleiPayId;
	private String bankNo;
	private String extbankStatus;
	private String tradeNo;
	private String dealTime;
	private String inputIp;
	private String inputTime;
	/**
	 * A null orderAmt is omitted on insert but written as NULL on update, since update binds every
	 * property.
	 */
	private Double orderAmt;
	private String productName;
	private String productDesc;
	private String userShow;
	private String xunleiId;
	private String ext1;
	private String ext2;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getXunleiPayId() {
		return xunleiPayId;
	}

	public void setXunleiPayId(String xunleiPayId) {
		this.xunleiPayId = xunleiPayId;
	}

	public String getBankNo() {
		return bankNo;
	}

	public void setBankNo(String bankNo) {
		this.bankNo = bankNo;
	}

	public String getExtbankStatus() {
		return extbankStatus;
	}

	public void setExtbankStatus(String extbankStatus) {
		this.extbankStatus = extbankStatus;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getDealTime() {
		return dealTime;
	}

	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}

	public String getInputIp() {
		return inputIp;
	}

	public void setInputIp(String inputIp) {
		this.inputIp = inputIp;
	}

	public String getInputTime() {
		return inputTime;
	}

	public void setInputTime(String inputTime) {
		this.inputTime = inputTime;
	}

	public Double getOrderAmt() {
		return orderAmt;
	}

	public void setOrderAmt(Double orderAmt) {
		this.orderAmt = orderAmt;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getUserShow() {
		return userShow;
	}

	public void setUserShow(String userShow) {
		this.userShow = userShow;
	}

	public String getXunleiId() {
		return xunleiId;
	}

	public void setXunleiId(String xunleiId) {
		this.xunleiId = xunleiId;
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

}
