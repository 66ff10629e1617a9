/*
 * Loads the UnionPay channel settings from the "extuniononlinepay" resource bundle into public
 * static fields once, when the class is first used. After loading it logs any field that is still
 * null.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertieUtil {

	private static final Logger log = LoggerFactory.getLogger(PropertieUtil.class);

	// 返回的url地址

	public static String fgUrl;

	// 后台服务器通知地址

	public static String bgUrl;

	// 商户号码

	public static String merId;

	// 商户名称

	public static String merName;

	// 商户简称

	public static String merAbbr;

	// 发行方

	public static List<String> issueCode;

	// 绑定数量限制

	public static String bindLimit;

	/**
	 * Loads the properties when the class is initialized.
	 */

	static {

		// ResourceBundle.getString throws MissingResourceException for an absent key, so a missing
		// setting makes class initialization fail and leaves the class unusable.
		init();

	}

	/**
	 * 初始化properties配置
	 */
	private static void init() {

		ResourceBundle resource = ResourceBundle.getBundle("extuniononlinepay");

		PropertieUtil.fgUrl = resource.getString("fgUrl");

		PropertieUtil.bgUrl = resource.getString("bgUrl");

		PropertieUtil.merId = resource.getString("merId");

		try {

			// The ISO-8859-1 bytes of these values are read again as UTF-8; an encoding error only
			// logs and leaves the field null.
			PropertieUtil.merName = new String(resource.getString("merName").getBytes("ISO8859-1"), "UTF-8");

			PropertieUtil.merAbbr = new String(resource.getString("merAbbr").getBytes("ISO8859-1"), "UTF-8");

		} catch (UnsupportedEncodingException e) {

			log.error("init properties fail,ErrorMsg is :", e);

		}

		String issueCodeStr = resource.getString("issueCode");

		issueCode = PropertieUtil.getIssueCodeList(issueCodeStr);

		PropertieUtil.bindLimit = resource.getString("bindLimit");

		PropertieUtil.checkPropertieInit();

		log.info("\n=========init properties file end!========");

	}

	public static void checkPropertieInit() {

		Field[] fields = PropertieUtil.class.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {

			Field field = fields[i];

			field.setAccessible(true);

			try {

				// A new instance is created only to call Field.get; for the static fields this
				// class has, the value read is the shared one, and each null is logged instead of
				// thrown.
				Object value = field.get(PropertieUtil.class.newInstance());

				if (value == null) {

					log.error("==========propertie named[" + field.getName() + "] can not be null==========");

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * 发卡方列表初始化
	 * 
	 * @param str
	 * 
	 * @return
	 */

	public static List<String> getIssueCodeList(String str) {

		// A value such as "A;B" gives a fixed-size list [A, B].
		String issueCodeArray[] = str.split(";");

		if (issueCodeArray != null && issueCodeArray.length > 0) {

			return Arrays.asList(issueCodeArray);

		}

		return null;

	}

}
