// Stand-in for the in-app billing client's inventory (see IabHelper): it owns no purchase, as
// the billing stand-in answers unpaid.
package com.meltalix.ebook.util;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
