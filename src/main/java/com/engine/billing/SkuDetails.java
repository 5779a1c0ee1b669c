/*
 * Built from one DETAILS_LIST entry. productId is required, and a missing price gives an empty
 * string instead of null.
 */
package com.engine.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the store: its sku and formatted price.
 */
public class SkuDetails
{
	final String sku;

	private final String price;

	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.optString("price");
	}

	public String getPrice()
	{
		return price;
	}
}
