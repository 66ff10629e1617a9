package com.cyvolio.web.proxy.util;

import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Velocity templates from the classpath, and the error pages.
 */
public class TemplateUtil {

	static {
		init();
	}

	/**
	 * Makes Velocity ready; whichever of this class or a servlet comes first does it.
	 */
	public static void init() {
		Properties props = new Properties();
		props.setProperty("resource.loader", "class");
		props.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		props.setProperty("input.encoding", "UTF-8");
		props.setProperty("output.encoding", "UTF-8");
		props.setProperty("runtime.log.logsystem.class", Log4JLogChute.class.getName());
		props.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
		try {
			Velocity.init(props);
		} catch (Exception e) {
			throw new IllegalStateException("Velocity init failed", e);
		}
	}

	public static Template getTemplate(String name) {
		try {
			return Velocity.getTemplate(name);
		} catch (Exception e) {
			throw new IllegalStateException("template " + name, e);
		}
	}

	/**
	 * @return an HTML page that shows msg
	 */
	public static Template getErrorTemplate(String msg, Context ctx) {
		ctx.put("msg", msg);
		return getTemplate("error.html");
	}

	/**
	 * @return XML that carries code and msg
	 */
	public static Template getErrorXmlTemplate(String msg, Context ctx, String code) {
		ctx.put("msg", msg);
		ctx.put("code", code);
		return getTemplate("errorxml.html");
	}

}
