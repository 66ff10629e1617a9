// Stand-in for UnionPay's card binding record, as listed to the user.
package org.uniononlinepay.dictonary;

/**
 * Holds a card binding's seven fields as plain strings with getters and setters. toString lists
 * every field and prints null for those not set.
 */
public class BindInfo {
	private String bindid;
	private String mobile;
	private String acctno;
	private String issueCode;
	private String acctType;
	private String bindtime;
	private String status;

	public String getBindid() {
		return bindid;
	}

	public void setBindid(String bindid) {
		this.bindid = bindid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAcctno() {
		return acctno;
	}

	public void setAcctno(String acctno) {
		this.acctno = acctno;
	}

	public String getIssueCode() {
		return issueCode;
	}

	public void setIssueCode(String issueCode) {
		this.issueCode = issueCode;
	}

	public String getAcctType() {
		return acctType;
	}

	public void setAcctType(String acctType) {
		this.acctType = acctType;
	}

	public String getBindtime() {
		return bindtime;
	}

	public void setBindtime(String bindtime) {
		this.bindtime = bindtime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "BindInfo[bindid=" + bindid + ", mobile=" + mobile + ", acctno=" + acctno + ", issueCode=" + issueCode + ", acctType=" + acctType + ", bindtime=" + bindtime + ", status=" + status + "]";
	}
}
