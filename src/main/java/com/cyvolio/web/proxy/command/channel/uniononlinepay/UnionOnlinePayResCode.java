/*
 * Maps the two-digit result codes of the online card payment flow, plus "200", to enum constants
 * that carry Chinese descriptions. Both lookups build a constant name by prefixing "RTN" to the
 * code, and when no constant matches they log an error and fall back to RTN99.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import org.apache.log4j.Logger;

/**
 * 定义银联在线支付,返回的结果码
 *  
 */
public enum UnionOnlinePayResCode {

	RTN00("00", "成功"),
	RTN01("01", "不支持的接口类型"),
	RTN02("02", "绑定ID不存在"),
	RTN03("03", "请求参数不全"),
	RTN04("04", "上送的绑定ID与迅雷帐号不对应"), 
	RTN05("05", "该发卡行绑定次数超限"), 
	RTN06("06", "绑定关系被冻结"), 
	RTN07("07", "调用银联在线支付接口出错!"), 
	RTN08("08", "根据绑定ID和迅雷帐号没有找到绑定记录"),
	
	RTN10("10", "银联接口返回失败"), 
	RTN11("11", "没有上送短信验证码"),
	RTN13("13", "签名校验失败"),
	RTN14("14", "根据订单号未找到相应订单"),
	RTN15("15", "用户未绑定"), 
	RTN16("16", "订单支付返回成功,但通知订单确认失败"), 
	RTN17("17", "没有上送手机号"), 
	RTN18("18", "没有上送发卡行简称"), 
	RTN19("19", "业务不可用"), 
	RTN20("20", "手机号码格式错误"), 
	RTN21("21", "短信验证码格式错误"),
	
	RTN23("23", "账户类型没有上送"),
	RTN24("24", "不支持的账户类型"),
	RTN25("25", "不支持的发卡行"),
	RTN26("26", "解析银联绑定信息集失败"),
	RTN27("27", "订单号格式错误"),
	RTN28("28", "订单已经存在"),
	RTN200("200", "后台通知成功"),
	
	RTN99("99", "未定义错误"); 

	/**
	 * 结果码
	 */
	private String code;

	/**
	 * 具体描述
	 */
	private String msg;

	private static final Logger LOG = Logger
			.getLogger(UnionOnlinePayResCode.class);

	private UnionOnlinePayResCode(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	/**
	 * 根据返回的字符码获取对应的错误信息
	 */
	public static String getErrMsg(String code) {
		try {
			// The code must match a constant suffix exactly, so "7" becomes "RTN7", which is
			// undefined, and falls back to RTN99 rather than RTN07; a null code becomes "RTNnull"
			// and takes the same fallback.
			String key = "RTN" + code; 
			return UnionOnlinePayResCode.valueOf(key).getMsg();
		} catch (IllegalArgumentException e) {
			LOG.error("返回的结果码[" + code + "]不在定义的范围内!");
			return UnionOnlinePayResCode.RTN99.getMsg();
		}
	}

	/**
	 * 根据银联在线支付返回的结果码
	 */
	public static UnionOnlinePayResCode getResCode(String code) {
		try {
			String key = "RTN" + code; 
			// Unlike getErrMsg, this returns the constant itself, so callers can read both its
			// code and its message.
			return UnionOnlinePayResCode.valueOf(key);
		} catch (IllegalArgumentException e) {
			LOG.error("返回的结果码[" + code + "]不在定义的范围内!");
			return UnionOnlinePayResCode.RTN99;
		}
	}
	
	/**
	 * 返回非法请求的返回信息
	 */
	public static String getIllegalMsg(String paramName) {
		// This does not use the enum values; it only puts the parameter name into a fixed English
		// message.
		return "param named [" + paramName + "] can not be null or is not valid!";
	}

	@Override
	public String toString() {
		return "UnionOnlinePayResCode:" + "[code:" + code + "msg:" + msg + "]";
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
