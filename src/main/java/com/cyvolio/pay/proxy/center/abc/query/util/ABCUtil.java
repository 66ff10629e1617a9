package com.cyvolio.pay.proxy.center.abc.query.util;

import java.util.ResourceBundle;

/**
 * ABC bank settings, from the abc bundle.
 */
public class ABCUtil {

	/** 同一用户两次支付的最小间隔（秒） */
	public static int reCommitInterval = Integer.parseInt(ResourceBundle.getBundle("abc").getString("reCommitInterval"));

}
