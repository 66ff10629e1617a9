/*
 * Holds one extbankok row, a completed bank request. moveExtbankreqToSuccess inserts it,
 * queryExtbankok lists the rows matching its set properties, and findExtbankok returns the first
 * such row.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table extbankok.
 */
public class Extbankok {

	/**
	 * Key of the move. A null orderId binds NULL, so no pending row is found or deleted and the
	 * object is inserted as given.
	 */
	private String orderId;
	private Double orderAmt;
	/**
	 * tradeNo, dealTime, orderAmt, xunleiId and productName, when null, take the extbankreq
	 * columns whose lower-cased names match.
	 */
	private String tradeNo;
	private String successTime;
	private String dealTime;
	private String bizOrderStatus;
	private String merAcct;
	private String dataMerAcct;
	private String xunleiId;
	private String productName;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public Double getOrderAmt() {
		return orderAmt;
	}

	public void setOrderAmt(Double orderAmt) {
		this.orderAmt = orderAmt;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getSuccessTime() {
		return successTime;
	}

	public void setSuccessTime(String successTime) {
		this.successTime = successTime;
	}

	public String getDealTime() {
		return dealTime;
	}

	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}

	public String getBizOrderStatus() {
		return bizOrderStatus;
	}

	public void setBizOrderStatus(String bizOrderStatus) {
		this.bizOrderStatus = bizOrderStatus;
	}

	public String getMerAcct() {
		return merAcct;
	}

	public void setMerAcct(String merAcct) {
		this.merAcct = merAcct;
	}

	public String getDataMerAcct() {
		return dataMerAcct;
	}

	public void setDataMerAcct(String dataMerAcct) {
		this.dataMerAcct = dataMerAcct;
	}

	public String getXunleiId() {
		return xunleiId;
	}

	public void setXunleiId(String xunleiId) {
		this.xunleiId = xunleiId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

}
