/*
 * Holds the bank direct-payment settings as static fields, filled once by the static initializer
 * from the icbcpay3 resource bundle. The initializer also loads the merchant certificate, the bank
 * certificate bytes and the tranData template from configured paths. getPlainTranDataXML renders
 * tranData XML from channel data, getCipherTranDataXML signs such text with the merchant private
 * key, and getBase64Str Base64-encodes text. decodeBase64Str and checkNotifyXML let the notify
 * servlet read and verify the bank's messages; checkNotifyXML depends on the bank certificate that
 * the initializer loads first.
 */
package com.cyvolio.web.proxy.util;

import cn.com.infosec.icbc.ReturnValue;

import com.cyvolio.web.proxy.command.vo.IcbcDirectpayChannelData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * 工行 - 直联方式
 *
 */
public class IcbcDirectUtil {
	private static final Logger log = Logger.getLogger(IcbcDirectUtil.class);
	
	public static String formInterfaceName; 
	public static String formInterfaceVersion;
	public static String formTranData;
	public static String formMerSignMsg;
	public static String formMerCert;
	
	public static String interfaceName;
	public static String interfaceVersion;
	public static String orderDate;
	public static String curType = "";
	public static String merID;
	public static String orderid;
	public static String amount;
	public static String installmentTimes;
	public static String merAcct;
	public static String goodsID;
	public static String goodsName;
	public static String goodsNum;
	public static String carriageAmt;
	public static String verifyJoinFlag;
	public static String Language = "";
	public static String creditType;
	public static String notifyType;
	public static String resultType;
	public static String merReference;
	public static String merCustomIp;
	public static String goodsType;
	public static String merCustomID;
	public static String merCustomPhone;
	public static String goodsAddress;
	public static String merOrderRemark;
	public static String merHint;
	public static String remark1;
	public static String remark2;
	public static String merURL;
	public static String merVAR;
	public static String keyPassword;
	public static Template tranDataTemplate;
	public static String keyPath;
	public static String crtPath;
	public static byte[] crtBytes;// 商户证书
	public static String crtStr;
	/**
	 * Base64 of the raw merchant certificate file, returned by getCrtBase64Str; null if the file
	 * could not be read.
	 */
	public static String crtBase64Str;
	
	/**
	 * Raw bank certificate bytes, set by getCipherBankCrtStr2Base64Str and read by checkNotifyXML;
	 * stays null if that file cannot be read.
	 */
	private static byte[] bankCrtBytes;
	public static String bankCrtPath;
	public static String bankCrtStr;
	
	public static String icbcPayGateWay;
	public static String dataMerAcct;
	/**
	 * Base of the URL the notify servlet writes back, with the result query appended after a
	 * question mark.
	 */
	public static String icbcCallbackUrl;

	static {
		// Runs on first use of the class; a missing bundle or key throws MissingResourceException
		// here, and the class then fails to initialize instead of leaving settings null.
		init();
	}
	
	/**
	 * 从icbcpay3资源文件读取配置，加载商户证书、银行证书和tranData模板
	 */
	private static void init() {
		ResourceBundle resource = ResourceBundle.getBundle("icbcpay3");
		formInterfaceName = resource.getString("formInterfaceName");
		formInterfaceVersion = resource.getString("formInterfaceVersion");
		interfaceName = resource.getString("interfaceName");
		interfaceVersion = resource.getString("interfaceVersion");
		curType = resource.getString("curType");
		merID = resource.getString("merID");
		merAcct = resource.getString("merAcct");
		verifyJoinFlag = resource.getString("verifyJoinFlag");
		Language = resource.getString("Language");
		merURL = resource.getString("merURL");
		keyPassword = resource.getString("keyPassword");
		keyPath = resource.getString("keyPath");
		crtPath = resource.getString("crtPath");
		bankCrtPath = resource.getString("bankCrtPath");
		creditType = resource.getString("creditType");
		notifyType = resource.getString("nofityType");
		resultType = resource.getString("resultType");
		goodsType = resource.getString("goodsType");
		verifyJoinFlag = resource.getString("verifyJoinFlag");
		// Must run after crtPath is assigned, since it reads that field; a read failure leaves
		// crtBase64Str null but does not stop init.
		crtBase64Str = getCipherCrtStr2Base64Str();
		icbcPayGateWay = resource.getString("icbcPayGateWay");
		dataMerAcct = resource.getString("dataMerAcct");
		icbcCallbackUrl = resource.getString("icbcCallbackUrl");
		// The return value is discarded; the call is made for setting bankCrtBytes and bankCrtStr,
		// which checkNotifyXML depends on.
		getCipherBankCrtStr2Base64Str();
		
		try {
			// A missing or invalid template is only logged, which leaves tranDataTemplate null for
			// getPlainTranDataXML.
			tranDataTemplate = TemplateUtil.getTemplate("icbctrandata_11.html");
			tranDataTemplate.setEncoding("GBK");
		} catch (Exception e) {
			log.error("get template failed:", e);
		}
	}
	
	/**
	 * 获取明文的tranData-XML
	 * @return transaction XML String
	 */
	public static String getPlainTranDataXML(IcbcDirectpayChannelData icbcpayChannelData) {
		// Keys are the template's variable names, including the lowercase language key fed from
		// getLanguage; every value comes from the channel data, not from the static fields.
		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("interfaceName", icbcpayChannelData.getInterfaceName());
		velocityContext.put("interfaceVersion", icbcpayChannelData.getInterfaceVersion());
		velocityContext.put("orderDate", icbcpayChannelData.getOrderDate());
		velocityContext.put("curType", icbcpayChannelData.getCurType());
		velocityContext.put("merID", icbcpayChannelData.getMerID());
		velocityContext.put("orderid", icbcpayChannelData.getOrderid());
		velocityContext.put("amount", icbcpayChannelData.getAmount());
		velocityContext.put("installmentTimes", icbcpayChannelData.getInstallmentTimes());
		velocityContext.put("merAcct", icbcpayChannelData.getMerAcct());
		velocityContext.put("goodsID", icbcpayChannelData.getGoodsID());
		velocityContext.put("goodsName", icbcpayChannelData.getGoodsName());
		velocityContext.put("goodsNum", icbcpayChannelData.getGoodsNum());
		velocityContext.put("carriageAmt", icbcpayChannelData.getCarriageAmt());
		velocityContext.put("verifyJoinFlag", icbcpayChannelData.getVerifyJoinFlag());
		velocityContext.put("language", icbcpayChannelData.getLanguage());
		velocityContext.put("creditType", icbcpayChannelData.getCreditType());
		velocityContext.put("notifyType", icbcpayChannelData.getNotifyType());
		velocityContext.put("resultType", icbcpayChannelData.getResultType());
		velocityContext.put("merReference", icbcpayChannelData.getMerReference());
		velocityContext.put("merCustomIp", icbcpayChannelData.getMerCustomIp());
		velocityContext.put("goodsType", icbcpayChannelData.getGoodsType());
		velocityContext.put("merCustomID", icbcpayChannelData.getMerCustomID());
		velocityContext.put("merCustomPhone", icbcpayChannelData.getMerCustomPhone());
		velocityContext.put("goodsAddress", icbcpayChannelData.getGoodsAddress());
		velocityContext.put("merOrderRemark", icbcpayChannelData.getMerOrderRemark());
		velocityContext.put("merHint", icbcpayChannelData.getMerHint());
		velocityContext.put("remark1", icbcpayChannelData.getRemark1());
		velocityContext.put("remark2", icbcpayChannelData.getRemark2());
		velocityContext.put("merURL", icbcpayChannelData.getMerURL());
		velocityContext.put("merVAR", icbcpayChannelData.getMerVAR());
		StringWriter writer = new StringWriter();
		// Merge failures of these four types are logged, and the method then returns whatever was
		// written so far, possibly an empty string, instead of throwing.
		try {
			log.info(tranDataTemplate);
			tranDataTemplate.merge(velocityContext, writer);
		} catch (ResourceNotFoundException e) {
			log.error("template merge failed:", e);
		} catch (ParseErrorException e) {
			log.error("template merge failed:", e);
		} catch (MethodInvocationException e) {
			log.error("template merge failed:", e);
		} catch (IOException e) {
			log.error("template merge failed:", e);
		}
		String plainStr = writer.toString();
		log.info("transData XML plain text:" + plainStr + "!");
		return plainStr;
	}
	
	/**
	 * 用商户私钥对明文TranData XML签名
	 * @return Base64编码的签名String
	 */
	public static String getCipherTranDataXML(String plainTranDataXML) {
		// The signature covers the GBK bytes, so the text must be sent GBK-encoded for the bank's
		// check to match.
		byte[] byteSrc = plainTranDataXML.getBytes(Charset.forName("GBK"));
		char[] keyPass = keyPassword.toCharArray();
		FileInputStream keyFileInStream = null;
		byte[] sign = null;
		String retStr = null;
		try {
			// The whole key file is read on each call and passed with the password to
			// ReturnValue.sign; any exception or a null signature makes the method return null.
			keyFileInStream = new FileInputStream(keyPath);
			byte[] bkey = new byte[keyFileInStream.available()];
			keyFileInStream.read(bkey);

			sign = ReturnValue.sign(byteSrc, byteSrc.length, bkey, keyPass);
			if (sign != null) {
				byte[] encSign = ReturnValue.base64enc(sign);
				retStr = new String(encSign);				
			}
		} catch (Exception e) {
			log.error("get CipherTranData XML error:", e);
		} finally {
			if (keyFileInStream != null) {
				try {
					keyFileInStream.close();
				} catch (IOException e) {
					log.error("close to read key error:", e);
				}
			}
		}
		return retStr;
	}
	
	/**
	 * 读取商户证书
	 * @return 以Base64编码的商户证书String
	 */
	private static String getCipherCrtStr2Base64Str() {
		String retStr = null;
		FileInputStream crtFileInStream = null;
		try {
			crtFileInStream = new FileInputStream(crtPath);
			byte[] bCrt = new byte[crtFileInStream.available()];
			crtFileInStream.read(bCrt);
			crtBytes = bCrt;
			crtStr = new String(bCrt);
			byte[] encCert = ReturnValue.base64enc(bCrt);
			retStr = new String(encCert);
		} catch (Exception e) {
			log.error("get CipherCrtStr error:", e);
		} finally {
			if (crtFileInStream != null) {
				try {
					crtFileInStream.close();
				} catch (IOException e) {
					log.error("close to read crt error:", e);
				}
			}
		}
		return retStr;
	}
	
	/**
	 * 读取银行证书
	 * @return 以Base64编码的银行证书String
	 */
	private static String getCipherBankCrtStr2Base64Str() {
		String retStr = null;
		FileInputStream crtFileInStream = null;
		try {
			crtFileInStream = new FileInputStream(bankCrtPath);
			byte[] bCrt = new byte[crtFileInStream.available()];
			crtFileInStream.read(bCrt);
			bankCrtBytes = bCrt;
			bankCrtStr = new String(bCrt);
			byte[] encCert = ReturnValue.base64enc(bCrt);
			retStr = new String(encCert);
		} catch (Exception e) {
			log.error("get CipherBankCrtStr error:", e);
		} finally {
			if (crtFileInStream != null) {
				try {
					crtFileInStream.close();
				} catch (IOException e) {
					log.error("close to read bank crt error:", e);
				}
			}
		}
		return retStr;
	}
	
	public static String getCrtBase64Str() {
		return crtBase64Str;
	}
	
	/**
	 * Upper-cases only the first character, so "merID" becomes "MerID"; an empty name throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String capitalize(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}
	
	/**
	 * 将Base64编码的字符串解码为明文
	 * @param base64Str Base64编码的字符串
	 * @return 解码后的明文，失败时为null
	 */
	public static String decodeBase64Str(String base64Str) {
		// base64Str must not be null, since getBytes is called on it; the decoded bytes are read
		// as GBK, and a decode that ReturnValue reports as null yields null.
		String retStr = null;
        byte[] decBytes = ReturnValue.base64dec(base64Str.getBytes());
        if (decBytes != null) {
        	retStr = new String(decBytes, Charset.forName("GBK"));
        } else {
        	log.error("decodeBase64Str failed.");
        }
        return retStr;
	}
	
	/**
	 * 用银行证书对解码后的NotifyData和SignMsg验签
	 * @param notifyData 解码后的NotifyData
	 * @param encNotifyData Base64编码的SignMsg
	 * @return boolean true/false 验签成功与否
	 */
	public static boolean checkNotifyXML(String notifyData,String encNotifyData) {
		boolean ret = false;
        // encNotifyData must not be null; the decoded text is re-encoded in GBK, the same charset
        // decodeBase64Str used, before verification.
        byte[] decSignBytes = ReturnValue.base64dec(encNotifyData.getBytes());
        if (decSignBytes != null) {
            byte[] dataBytes = notifyData.getBytes(Charset.forName("GBK"));
            int retCode;
			try {
				// Only a return code of 0 counts as valid; any other code, an exception or an
				// undecodable signature gives false.
				retCode = ReturnValue.verifySign(dataBytes, dataBytes.length, bankCrtBytes, decSignBytes);
				if (retCode == 0)
		        {
		        	ret = true;
		        } else {
		        	log.error("checkNotifyXML failed; retCode: " + retCode);
		        }
			} catch (Exception e) {
				log.error("checkNotifyXML failed: ", e);
			}
        } else {
            log.error("decode Base64Str of NotifyData failed.");
        }
		return ret;
	}

	/**
	 * Base64-encodes the GBK bytes of plainStr, the same charset getCipherTranDataXML signs;
	 * plainStr must not be null.
	 */
	public static String getBase64Str(String plainStr) {
		return new String(ReturnValue.base64enc(plainStr.getBytes(Charset.forName("GBK"))));
	}
	
}
