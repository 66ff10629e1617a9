// Stand-in for UnionPay's customer information, sent as the customerInfo text.
package org.uniononlinepay.dictonary;

public class CustomerInfo {
	private String customerInfo04;
	private String customerInfo05;

	public String getCustomerInfo04() {
		return customerInfo04;
	}

	public void setCustomerInfo04(String customerInfo04) {
		this.customerInfo04 = customerInfo04;
	}

	public String getCustomerInfo05() {
		return customerInfo05;
	}

	public void setCustomerInfo05(String customerInfo05) {
		this.customerInfo05 = customerInfo05;
	}
}
