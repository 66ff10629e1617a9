/*
 * Holds one row of the extuniononlinepaybindok table, the bindings that are in force, as plain
 * strings with a getter and setter each. No value is checked or converted, and every field starts
 * null.
 */
package com.cyvolio.payproxy.vo;

/**
 * Row of the table extuniononlinepaybindok.
 */
public class Extuniononlinepaybindok {

	private String bindId;
	/**
	 * The tests seed 0 here, and they expect 0 after a signed notify has moved a binding in.
	 */
	private String status;
	private String xunleiid;
	private String usershow;
	/**
	 * Stored in full. The queryLocal answer masks it to the first three and last three digits with
	 * five stars between.
	 */
	private String mobile;
	/**
	 * The new-card pay request carries no account number. The notify test expects the notify's
	 * accNo here.
	 */
	private String acctNo;
	private String acctType;
	private String issueCode;
	/**
	 * Held as text. In the tests it sorts the bindings, newest first, in the queryLocal answer.
	 */
	private String bindtime;
	private String ext1;
	private String ext2;
	private String remark;

	public String getBindId() {
		return bindId;
	}

	public void setBindId(String bindId) {
		this.bindId = bindId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAcctNo() {
		return acctNo;
	}

	public void setAcctNo(String acctNo) {
		this.acctNo = acctNo;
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

	public String getBindtime() {
		return bindtime;
	}

	public void setBindtime(String bindtime) {
		this.bindtime = bindtime;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
