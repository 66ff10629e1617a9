/*
 * Builds the bank direct-pay request for an order and records it. verifyData checks that the bank
 * number is exactly "ICBC" and copies order and merchant settings into an
 * IcbcDirectpayChannelData. It then builds the plain TranData XML, signs it and stores the form
 * values. dealTemplate puts those form values into the Velocity context and chooses either the
 * request page or an error page. saveChannelBizorder writes the bank order id onto the existing
 * bizorder and inserts a waiting Extbankreq row; the notify servlet later finds the order through
 * that extpayorderid.
 */
package com.cyvolio.web.proxy.command.channel.newicbc;

import com.cyvolio.payproxy.constant.BankpayConstant;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.common.util.Arith;
import com.cyvolio.payproxy.util.MiscUtility;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Extbankreq;
import com.cyvolio.web.proxy.command.abstracts.AbstractCommand;
import com.cyvolio.web.proxy.command.vo.DefaultChannelData;
import com.cyvolio.web.proxy.command.vo.IcbcDirectpayChannelData;
import com.cyvolio.web.proxy.command.vo.PayOrderRequest;
import com.cyvolio.web.proxy.util.IcbcDirectUtil;
import com.cyvolio.web.proxy.util.TemplateUtil;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

public class AbstractDirectIcbcPayCommand extends AbstractCommand {

	/**
	 * Message shown on dealTemplate's error page when the channel data is not marked successful;
	 * verifyData and saveChannelBizorder use their own local messages instead.
	 */
	private String msg = "未知错误";
	private IFacade facade = IFacade.INSTANCE;

	/**
	 * 组织请求工行的表单模板
	 */
	@Override
	protected void dealTemplate(DefaultChannelData channelData) throws Exception {
		// The cast expects channel data built by this class's verifyData; any other
		// DefaultChannelData subtype throws ClassCastException.
		IcbcDirectpayChannelData icbcpayChannelData = (IcbcDirectpayChannelData) channelData;

		Context ctx = icbcpayChannelData.getPayOrderRequest().getContext();

		Template template = null;
		if (icbcpayChannelData.isSuccess()) {
			// Velocity resolves template variables by these key names, so renaming a key needs the
			// same change in the page template.
			ctx.put("IcbcPayUrl", IcbcDirectUtil.icbcPayGateWay);// 数据请求地址
			
			// 表单中的各项值
			ctx.put("InterfaceName", icbcpayChannelData.getFormInterfaceName());
			ctx.put("InterfaceVersion", icbcpayChannelData.getFormInterfaceVersion());
			ctx.put("TranData", icbcpayChannelData.getFormTranData());
			ctx.put("MerSignMsg", icbcpayChannelData.getFormMerSignMsg());
			ctx.put("MerCert", icbcpayChannelData.getFormMerCert());
			
			//使用新版的页面模板
			 template = TemplateUtil.getTemplate("directicbcpayrequest2.html");
			 template.setEncoding("GBK");
		} else {

			template = TemplateUtil.getErrorTemplate(msg, ctx);
		}
		icbcpayChannelData.setTemplate(template);
	}

	/**
	 * 同步更改订单状态，插入牵引表的操作
	 */
	protected void saveChannelBizorder(DefaultChannelData channelData)throws Exception {
		log.debug("start save ");
		IcbcDirectpayChannelData icbcpayChannelData = (IcbcDirectpayChannelData) channelData;
		PayOrderRequest payOrderRequest = icbcpayChannelData.getPayOrderRequest();

		// 讯雷牵引表
		String ext1 = "payproxy";
		String ext2 = payOrderRequest.getXunleipayid();
		Bizorder bizorder;
		Bizorder bizorderForQuery = new Bizorder();
		bizorderForQuery.setXunleipayid(ext2);
		// The order is looked up by its pay id, and verifyData set the bank orderid to that same
		// value, so the extpayorderid written below equals the lookup key.
		bizorder = IFacade.INSTANCE.findBizorder(bizorderForQuery);
		

		// With no matching order nothing is written: the error page goes into the back template,
		// and neither the bizorder update nor the Extbankreq insert happens.
		if (bizorder == null) {
			String msg = "不存在迅雷支付号为" + ext2 + "的订单";
			Template template = TemplateUtil.getErrorTemplate(msg, payOrderRequest.getContext());
			icbcpayChannelData.setBackTemplate(template);
			return;
		}

		bizorder.setExtpayorderid(icbcpayChannelData.getOrderid());
		// Writing extpayorderid here is what lets the notify servlet find this bizorder from the
		// orderid the bank sends back.
		facade.updateBizorder(bizorder);

		Extbankreq extbankreq = new Extbankreq();

		extbankreq.setBankNo(payOrderRequest.getBankNo() == null ? "" : payOrderRequest.getBankNo());
		extbankreq.setExt1(ext1);
		extbankreq.setExt2(ext2);
		// New rows start in the waiting status; the notify servlet later moves them to success or
		// sets them to failed or dubious.
		extbankreq.setExtbankStatus(BankpayConstant.PAY_STATUS_W);

		extbankreq.setInputIp(payOrderRequest.getClientIp() == null ? "" : payOrderRequest.getClientIp());
		extbankreq.setInputTime(MiscUtility.timeofnow());

		// The amount string is parsed and divided by 100, so "1050" becomes 10.5; a non-numeric
		// amount throws NumberFormatException here, after the bizorder update above has already
		// been written.
		extbankreq.setOrderAmt(Arith.div(Double.valueOf(icbcpayChannelData.getAmount()), 100));//记录的是元（需要转换）	
		extbankreq.setOrderId(icbcpayChannelData.getOrderid());

		extbankreq.setProductDesc(icbcpayChannelData.getMerHint());

		extbankreq.setProductName(icbcpayChannelData.getGoodsName());
		extbankreq.setUserShow(payOrderRequest.getUserName() == null ? "" : payOrderRequest.getUserName());
		extbankreq.setXunleiId(payOrderRequest.getUserId() == null ? "" : payOrderRequest.getUserId());
		extbankreq.setXunleiPayId(payOrderRequest.getXunleipayid());
		
		log.debug("before insertExtbankreq ");
		this.facade.insertExtbankreq(extbankreq);
		log.debug("after insertExtbankreq ");
	}

	@Override
	protected DefaultChannelData verifyData(PayOrderRequest payOrderRequest)throws Exception {
		log.debug("Use Icbc Pay");
		IcbcDirectpayChannelData icbcpayChannelData = new IcbcDirectpayChannelData();

		// 报错
		if (payOrderRequest.getBankNo() == null) {
			String msg = "BankNo is Null!";
			Template template = TemplateUtil.getErrorTemplate(msg, payOrderRequest.getContext());
			icbcpayChannelData.setBackTemplate(template);
			return icbcpayChannelData;
		}
		if (!payOrderRequest.getBankNo().equals("ICBC")) {
			String msg = "BankNo is Error! " + payOrderRequest.getBankNo();
			Template template = TemplateUtil.getErrorTemplate(msg, payOrderRequest.getContext());
			icbcpayChannelData.setBackTemplate(template);
			return icbcpayChannelData;
		}		
		icbcpayChannelData.setPayOrderRequest(payOrderRequest);
		
		// 表单值：
		//请求工行接口的参数
		icbcpayChannelData.setInterfaceName(IcbcDirectUtil.interfaceName);
		icbcpayChannelData.setInterfaceVersion(IcbcDirectUtil.interfaceVersion);
		
		//签名参数
		icbcpayChannelData.setOrderDate(payOrderRequest.getOrderTime());
		icbcpayChannelData.setOrderid(payOrderRequest.getXunleipayid());// 直连商户的交易号直接与牵引表中的讯雷支付号保持一致
		icbcpayChannelData.setAmount(String.valueOf(payOrderRequest.getOrderAmt()));
		icbcpayChannelData.setInstallmentTimes("1");
		icbcpayChannelData.setMerAcct(IcbcDirectUtil.merAcct);//商户账号（收款入账账号）
		icbcpayChannelData.setGoodsID("");//商品编号
		icbcpayChannelData.setGoodsName(payOrderRequest.getProductName());
		icbcpayChannelData.setGoodsNum("1");
		icbcpayChannelData.setCarriageAmt("");//邮购费用
		icbcpayChannelData.setLanguage(IcbcDirectUtil.Language);
		icbcpayChannelData.setCurType(IcbcDirectUtil.curType);//交易币种
		icbcpayChannelData.setMerID(IcbcDirectUtil.merID);//商户代码
		
		//特定参数
		icbcpayChannelData.setCreditType(IcbcDirectUtil.creditType);//信用卡限制
		icbcpayChannelData.setNotifyType(IcbcDirectUtil.notifyType);//通知方式
		icbcpayChannelData.setResultType(IcbcDirectUtil.resultType);//结果方式
		icbcpayChannelData.setGoodsType(IcbcDirectUtil.goodsType);//商品类型
		icbcpayChannelData.setMerCustomPhone(payOrderRequest.getOther1());
		icbcpayChannelData.setMerReference("proxy.pay.example");
		icbcpayChannelData.setMerURL(IcbcDirectUtil.merURL);
		icbcpayChannelData.setVerifyJoinFlag(IcbcDirectUtil.verifyJoinFlag);
		icbcpayChannelData.setMerHint(payOrderRequest.getProductName());// 订单描述

		// 组织TranData
		String tranData = IcbcDirectUtil.getPlainTranDataXML(icbcpayChannelData);

		// 组织签名信息
		String merSignMsg = IcbcDirectUtil.getCipherTranDataXML(tranData);
		String merCert = IcbcDirectUtil.getCrtBase64Str();

		// 设定表单值
		icbcpayChannelData.setFormInterfaceName(IcbcDirectUtil.formInterfaceName);// 表单name:InterfaceName
		icbcpayChannelData.setFormInterfaceVersion(IcbcDirectUtil.formInterfaceVersion);// Version
		// TranData carries the same plain XML Base64-encoded, so it matches the string the
		// signature was computed over.
		icbcpayChannelData.setFormTranData(IcbcDirectUtil.getBase64Str(tranData));// TranData
		icbcpayChannelData.setFormMerSignMsg(merSignMsg);// MerSignMsg
		icbcpayChannelData.setFormMerCert(merCert);// MerCert
		
		icbcpayChannelData.setIcbcPayUrl(IcbcDirectUtil.icbcPayGateWay);
		log.debug("^-^-^ ==== IcbcPayUrl : ===>"+icbcpayChannelData.getIcbcPayUrl());
		
		return icbcpayChannelData;
	}

}
