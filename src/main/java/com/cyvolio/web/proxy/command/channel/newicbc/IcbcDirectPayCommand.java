/*
 * Concrete command that uses the inherited direct-pay behaviour unchanged.
 */
package com.cyvolio.web.proxy.command.channel.newicbc;

public class IcbcDirectPayCommand extends AbstractDirectIcbcPayCommand{
	
}
