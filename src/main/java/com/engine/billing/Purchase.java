/*
 * Parses the store's purchase JSON for the sku and the token that consumeAsync sends back, and
 * keeps the JSON and signature exactly as received.
 */
package com.engine.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: the purchase JSON as the store signed it, and its signature.
 */
public class Purchase
{
	final String sku;
	final String token;

	private final String originalJson;
	private final String signature;

	/**
	 * Throws JSONException when productId or purchaseToken is missing, so no half-filled Purchase
	 * exists.
	 */
	Purchase(String json, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
		originalJson = json;
		this.signature = signature;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}
}
