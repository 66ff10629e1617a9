package com.cyvolio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each class its own logger.
 */
public class Log {

	/**
	 * @return the logger of the class that calls this method
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

}
