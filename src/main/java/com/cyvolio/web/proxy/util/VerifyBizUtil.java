package com.cyvolio.web.proxy.util;

import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.vo.Copbizinfo;

/**
 * The keys that businesses sign their requests with.
 */
public class VerifyBizUtil {

	/**
	 * @return the copbizinfo row's bizkey, null for an unknown bizNo
	 */
	public static String getBizKey(String bizNo) {
		Copbizinfo copbizinfo = new Copbizinfo();
		copbizinfo.setBizno(bizNo);
		copbizinfo = IFacade.INSTANCE.findCopbizinfo(copbizinfo);
		return copbizinfo == null ? null : copbizinfo.getBizkey();
	}

}
