/*
 * Holds one copbizinfo row, pairing a bizno with its bizkey, which findCopbizinfo looks up by
 * example.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table copbizinfo.
 */
public class Copbizinfo {

	private String bizno;
	private String bizkey;

	public String getBizno() {
		return bizno;
	}

	public void setBizno(String bizno) {
		this.bizno = bizno;
	}

	public String getBizkey() {
		return bizkey;
	}

	public void setBizkey(String bizkey) {
		this.bizkey = bizkey;
	}

}
