/*
 * Holds one row of the extuniononlinepayok table: the pay id, ext1 and the success time, all as
 * unchecked strings.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table extuniononlinepayok.
 */
public class Extuniononlinepayok {

	private String orderid;
	/**
	 * For a new card the tests expect the pay id here. For a bound card they expect the order id
	 * that the request sent as other3.
	 */
	private String ext1;
	private String successtime;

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

	public String getSuccesstime() {
		return successtime;
	}

	public void setSuccesstime(String successtime) {
		this.successtime = successtime;
	}

}
