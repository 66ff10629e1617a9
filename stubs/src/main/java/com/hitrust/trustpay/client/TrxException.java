// Stand-in for the ABC bank client's exception: a bank message that cannot be read.
package com.hitrust.trustpay.client;

public class TrxException extends Exception {
	public TrxException(String message) {
		super(message);
	}
}
