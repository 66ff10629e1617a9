package com.cyvolio.web.proxy.command.abstracts;

import com.cyvolio.web.proxy.command.vo.DefaultChannelData;
import com.cyvolio.web.proxy.command.vo.PayOrderRequest;

import org.apache.velocity.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pay command of one channel: checks the request, records the order, then renders the answer.
 */
public abstract class AbstractCommand {
	protected Logger log = LoggerFactory.getLogger(getClass());

	protected abstract DefaultChannelData verifyData(PayOrderRequest payOrderRequest) throws Exception;

	protected abstract void saveChannelBizorder(DefaultChannelData channelData) throws Exception;

	protected abstract void dealTemplate(DefaultChannelData channelData) throws Exception;

	/**
	 * Stops with the back template as soon as a step sets one.
	 */
	public Template execute(PayOrderRequest payOrderRequest) throws Exception {
		DefaultChannelData channelData = verifyData(payOrderRequest);
		if (!channelData.isSuccess()) {
			return channelData.getBackTemplate();
		}
		saveChannelBizorder(channelData);
		if (!channelData.isSuccess()) {
			return channelData.getBackTemplate();
		}
		dealTemplate(channelData);
		return channelData.getTemplate();
	}

}
