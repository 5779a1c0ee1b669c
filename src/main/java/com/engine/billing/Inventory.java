/*
 * IabHelper.queryInventory fills the package-visible maps directly, and callers then read them by
 * sku; a sku that was not found gives null.
 */
package com.engine.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details by sku, as one query found them.
 */
public class Inventory
{
	final Map<String, Purchase>   purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> details   = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return details.get(sku);
	}
}
