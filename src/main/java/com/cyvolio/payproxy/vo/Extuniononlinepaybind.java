/*
 * Holds one extuniononlinepaybind row, a pending bind. insertExtuniononlinepaybind writes its
 * non-null properties, and moveExtuniononlinepaybindToSuccess deletes it by bindId after copying
 * its columns into null properties of the success object.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table extuniononlinepaybind.
 */
public class Extuniononlinepaybind {

	/**
	 * Key of the move; lower-cased, it matches the column label bindid that the copy step reads.
	 */
	private String bindId;
	private String bindtime;
	private String mobile;
	private String usershow;
	private String xunleiid;
	private String acctType;
	private String issueCode;

	public String getBindId() {
		return bindId;
	}

	public void setBindId(String bindId) {
		this.bindId = bindId;
	}

	public String getBindtime() {
		return bindtime;
	}

	public void setBindtime(String bindtime) {
		this.bindtime = bindtime;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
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

	public String getAcctType() {
		return acctType;
	}

	public void setAcctType(String acctType) {
		this.acctType = acctType;
	}

	public String getIssueCode() {
		return issueCode;
	}

	public void setIssueCode(String issueCode) {
		this.issueCode = issueCode;
	}

}
