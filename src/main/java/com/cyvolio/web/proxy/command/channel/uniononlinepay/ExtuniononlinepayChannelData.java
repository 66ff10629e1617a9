/*
 * Holds, on top of DefaultChannelData, the two objects one UnionPay online payment needs on the
 * way through: the incoming pay order request and the UnionPay request dictionary. They are set
 * and read through plain accessors.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.cyvolio.web.proxy.command.vo.DefaultChannelData;
import com.cyvolio.web.proxy.command.vo.PayOrderRequest;

import org.uniononlinepay.dictonary.UnionDataDictonary;

/**
 * 银联在线支付渠道数据信息
 *
 */
public class ExtuniononlinepayChannelData extends DefaultChannelData {

	/**
	 * Null until setPayOrderRequest is called.
	 */
	private PayOrderRequest payOrderRequest;
	
	/**
	 * Stays null until the request dictionary is set.
	 */
	private UnionDataDictonary unionDataDictonary=null;

	public UnionDataDictonary getUnionDataDictonary() {
		return unionDataDictonary;
	}

	public void setUnionDataDictonary(UnionDataDictonary unionDataDictonary) {
		this.unionDataDictonary = unionDataDictonary;
	}

	public PayOrderRequest getPayOrderRequest() {
		return payOrderRequest;
	}

	public void setPayOrderRequest(PayOrderRequest payOrderRequest) {
		this.payOrderRequest = payOrderRequest;
	}

	/**
	 * The output includes both held objects.
	 */
	@Override
	public String toString() {
		// Each held object prints through its own toString, and a field that is still null prints
		// as "null".
		return "ExtuniononlinepayChannelData [payOrderRequest=" + payOrderRequest
				+ ", unionDataDictonary=" + unionDataDictonary + "]";
	}
	
	
}
