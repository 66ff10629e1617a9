package com.cyvolio.web.proxy.command.vo;

import org.apache.velocity.Template;

/**
 * What a pay command hands from one step to the next: the answer, or the back template that ends
 * the command early.
 */
public class DefaultChannelData {

	private Template template;

	private Template backTemplate;

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public Template getBackTemplate() {
		return backTemplate;
	}

	public void setBackTemplate(Template backTemplate) {
		this.backTemplate = backTemplate;
	}

	/**
	 * @return true while no back template is set
	 */
	public boolean isSuccess() {
		return backTemplate == null;
	}

}
