/*
 * Carries one bank direct-pay request from step to step of a pay command. Its fields hold the
 * TranData values one by one, the values posted in the signed form, and the address the form goes
 * to. Since it extends DefaultChannelData, a step can still end the command early by setting a
 * back template. Every field is an unchecked String except the source request, and each starts
 * null.
 */
package com.cyvolio.web.proxy.command.vo;

/**
 * The ICBC direct-pay request: the TranData fields, the signed form and the pay request.
 * The fields without a setter are sent empty.
 */
public class IcbcDirectpayChannelData extends DefaultChannelData {

	/**
	 * The request that the data was built from, so that later steps can reach its parameters,
	 * context and response.
	 */
	private PayOrderRequest payOrderRequest;
	/**
	 * The fields from interfaceName through merHint hold TranData values one by one. The form
	 * fields further down hold what is actually posted.
	 */
	private String interfaceName;
	private String interfaceVersion;
	/**
	 * Held as text. Any date or number format has to be produced by whoever calls the setter,
	 * because nothing here parses or checks it.
	 */
	private String orderDate;
	private String orderid;
	/**
	 * Text, unlike PayOrderRequest's int orderAmt. Any conversion of that int happens before the
	 * setter is called.
	 */
	private String amount;
	private String installmentTimes;
	private String merAcct;
	private String goodsID;
	private String goodsName;
	private String goodsNum;
	private String carriageAmt;
	private String language;
	private String curType;
	private String merID;
	private String creditType;
	private String notifyType;
	private String resultType;
	private String goodsType;
	private String merCustomPhone;
	private String merReference;
	private String merURL;
	private String verifyJoinFlag;
	private String merHint;
	/**
	 * The form fields are separate from interfaceName and interfaceVersion above. The posted form
	 * can therefore be set on its own, after TranData has been built and signed.
	 */
	private String formInterfaceName;
	private String formInterfaceVersion;
	/**
	 * The TranData content in the form it is posted in. It is set apart from the single fields it
	 * is built from.
	 */
	private String formTranData;
	/**
	 * The signature over formTranData. It must be set from the same TranData text that
	 * formTranData holds.
	 */
	private String formMerSignMsg;
	private String formMerCert;
	/**
	 * The address the form is sent to.
	 */
	private String icbcPayUrl;
	/**
	 * These six fields and merVAR have no setter, and no code here assigns them, so each of their
	 * getters returns null.
	 */
	private String merCustomIp;
	private String merCustomID;
	private String goodsAddress;
	private String merOrderRemark;
	private String remark1;
	private String remark2;
	private String merVAR;

	/**
	 * Returns the request passed to the setter, or null if the setter was never called.
	 */
	public PayOrderRequest getPayOrderRequest() {
		return payOrderRequest;
	}

	public void setPayOrderRequest(PayOrderRequest payOrderRequest) {
		this.payOrderRequest = payOrderRequest;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getInterfaceVersion() {
		return interfaceVersion;
	}

	public void setInterfaceVersion(String interfaceVersion) {
		this.interfaceVersion = interfaceVersion;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getInstallmentTimes() {
		return installmentTimes;
	}

	public void setInstallmentTimes(String installmentTimes) {
		this.installmentTimes = installmentTimes;
	}

	public String getMerAcct() {
		return merAcct;
	}

	public void setMerAcct(String merAcct) {
		this.merAcct = merAcct;
	}

	public String getGoodsID() {
		return goodsID;
	}

	public void setGoodsID(String goodsID) {
		this.goodsID = goodsID;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}

	public String getCarriageAmt() {
		return carriageAmt;
	}

	public void setCarriageAmt(String carriageAmt) {
		this.carriageAmt = carriageAmt;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCurType() {
		return curType;
	}

	public void setCurType(String curType) {
		this.curType = curType;
	}

	public String getMerID() {
		return merID;
	}

	public void setMerID(String merID) {
		this.merID = merID;
	}

	public String getCreditType() {
		return creditType;
	}

	public void setCreditType(String creditType) {
		this.creditType = creditType;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getGoodsType() {
		return goodsType;
	}

	public void setGoodsType(String goodsType) {
		this.goodsType = goodsType;
	}

	public String getMerCustomPhone() {
		return merCustomPhone;
	}

	public void setMerCustomPhone(String merCustomPhone) {
		this.merCustomPhone = merCustomPhone;
	}

	public String getMerReference() {
		return merReference;
	}

	public void setMerReference(String merReference) {
		this.merReference = merReference;
	}

	public String getMerURL() {
		return merURL;
	}

	public void setMerURL(String merURL) {
		this.merURL = merURL;
	}

	public String getVerifyJoinFlag() {
		return verifyJoinFlag;
	}

	public void setVerifyJoinFlag(String verifyJoinFlag) {
		this.verifyJoinFlag = verifyJoinFlag;
	}

	public String getMerHint() {
		return merHint;
	}

	public void setMerHint(String merHint) {
		this.merHint = merHint;
	}

	public String getFormInterfaceName() {
		return formInterfaceName;
	}

	public void setFormInterfaceName(String formInterfaceName) {
		this.formInterfaceName = formInterfaceName;
	}

	public String getFormInterfaceVersion() {
		return formInterfaceVersion;
	}

	public void setFormInterfaceVersion(String formInterfaceVersion) {
		this.formInterfaceVersion = formInterfaceVersion;
	}

	public String getFormTranData() {
		return formTranData;
	}

	public void setFormTranData(String formTranData) {
		this.formTranData = formTranData;
	}

	public String getFormMerSignMsg() {
		return formMerSignMsg;
	}

	public void setFormMerSignMsg(String formMerSignMsg) {
		this.formMerSignMsg = formMerSignMsg;
	}

	public String getFormMerCert() {
		return formMerCert;
	}

	public void setFormMerCert(String formMerCert) {
		this.formMerCert = formMerCert;
	}

	public String getIcbcPayUrl() {
		return icbcPayUrl;
	}

	public void setIcbcPayUrl(String icbcPayUrl) {
		this.icbcPayUrl = icbcPayUrl;
	}

	/**
	 * Always null, because merCustomIp is never assigned. The same holds for the getters down to
	 * getMerVAR.
	 */
	public String getMerCustomIp() {
		return merCustomIp;
	}

	public String getMerCustomID() {
		return merCustomID;
	}

	public String getGoodsAddress() {
		return goodsAddress;
	}

	public String getMerOrderRemark() {
		return merOrderRemark;
	}

	public String getRemark1() {
		return remark1;
	}

	public String getRemark2() {
		return remark2;
	}

	public String getMerVAR() {
		return merVAR;
	}

}
