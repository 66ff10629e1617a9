/*
 * Turns each request of this servlet into a PayOrderRequest and hands it to one pay command. The
 * command's class is loaded by name at init and its template is returned for rendering. The base
 * servlet first applies any queryEncoding, and then calls handleRequest.
 */
package com.cyvolio.web.proxy.command;

import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.web.proxy.command.abstracts.AbstractCommand;
import com.cyvolio.web.proxy.command.vo.PayOrderRequest;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * Runs the pay command that its init-param "command" names.
 */
public class PayCommandServlet extends VelocityServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Created once per servlet and used by every request. The container may run requests on
	 * several threads at once, so request data has to stay in the PayOrderRequest.
	 */
	private AbstractCommand command;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// The named class needs a public no-argument constructor and must extend
			// AbstractCommand. A missing init-param makes Class.forName throw, and init fails with
			// the ServletException below.
			command = (AbstractCommand) Class.forName(config.getInitParameter("command")).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServletException("command " + config.getInitParameter("command"), e);
		}
	}

	@Override
	protected Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context ctx) throws Exception {
		// A new PayOrderRequest is built for every call. It reads the parameters, the client
		// address, this context and the response.
		return command.execute(new PayOrderRequest(request, response, ctx));
	}

}
