// Stand-in for the Play Store's in-app billing service (the binder behind
// "com.android.vending.billing.InAppBillingService.BIND"). Nothing is paid for: products and
// owned purchases exist only when a test adds them through addProduct / addPurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	/** Action of the purchase screen the BUY_INTENT opens; the host answers that screen. */
	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final String EXTRA_PRODUCT_ID = "productId";
	private static final String EXTRA_TYPE = "type";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** productId -> product JSON (productId, type, price, title). */
	private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	/** productId -> purchase JSON (productId, purchaseToken, purchaseState). */
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

	public BillingServiceStandIn(Context aContext)
	{
		mContext = aContext;
	}

	/** Makes a product known to the store; type is "inapp" or "subs". */
	public synchronized void addProduct(String aProductId, String aType, String aPrice)
	{
		try
		{
			JSONObject product = new JSONObject();
			product.put("productId", aProductId);
			product.put("type", aType);
			product.put("price", aPrice);
			product.put("title", aProductId);
			mProducts.put(aProductId, product);
		} catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** Owns an added product, with a fresh purchase token and an empty signature. */
	public synchronized void addPurchase(String aProductId)
	{
		if (!mProducts.containsKey(aProductId))
			throw new IllegalArgumentException("Unknown product: " + aProductId);
		try
		{
			JSONObject purchase = new JSONObject();
			purchase.put("productId", aProductId);
			purchase.put("purchaseToken", UUID.randomUUID().toString());
			purchase.put("purchaseState", 0);
			mOwned.put(aProductId, purchase);
		} catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only API version 3 counts as supported in this stub, while the Play Store service also
		// answers later versions such as 5.
		boolean supported = apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type));
		return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle response = new Bundle();
		int code = isBillingSupported(apiVersion, packageName, type);
		ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (code == RESULT_OK && ids == null)
			code = RESULT_DEVELOPER_ERROR;
		response.putInt("RESPONSE_CODE", code);
		if (code != RESULT_OK)
			return response;

		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids)
		{
			JSONObject product = mProducts.get(id);
			if (product != null && type.equals(product.optString("type")))
				details.add(product.toString());
		}
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle response = new Bundle();
		int code = isBillingSupported(apiVersion, packageName, type);
		if (code == RESULT_OK && !mProducts.containsKey(sku))
			code = RESULT_ITEM_UNAVAILABLE;
		else if (code == RESULT_OK && mOwned.containsKey(sku))
			code = RESULT_ITEM_ALREADY_OWNED;
		response.putInt("RESPONSE_CODE", code);
		if (code != RESULT_OK)
			return response;

		Intent screen = new Intent(ACTION_PURCHASE);
		screen.putExtra(EXTRA_PRODUCT_ID, sku);
		screen.putExtra(EXTRA_TYPE, type);
		// UPDATE_CURRENT so a later buy intent does not reuse an earlier one's extras.
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return response;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle response = new Bundle();
		int code = isBillingSupported(apiVersion, packageName, type);
		response.putInt("RESPONSE_CODE", code);
		if (code != RESULT_OK)
			return response;

		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet())
		{
			if (type.equals(mProducts.get(owned.getKey()).optString("type")))
			{
				items.add(owned.getKey());
				data.add(owned.getValue().toString());
				// The signature is an empty string, where the Play Store signs each purchase's
				// data with the app's key.
				signatures.add("");
			}
		}
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet())
		{
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken))
			{
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
