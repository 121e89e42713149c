/*
 * Wraps the Play Store in-app billing service for native code. The constructor binds to the
 * service, and the connection callbacks report readiness through native notify methods. Each
 * public operation (purchase, consume, restore, purchase details and product details) checks that
 * the service is bound and that no conflicting operation is running. It then marks itself busy
 * with a token and runs its service calls on an AsyncTask. Every outcome goes through a
 * synchronized handle method that clears the busy token and then calls the matching native notify
 * method with the same token. Purchase records are cached in a per-product map, which restore,
 * consume and the queries read and refresh.
 */
package com.dravaren.sparkpromo.google.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dravaren.spark.kernel.Security;
import com.dravaren.sparkpromo.IStoreEventListener;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get a token back from each operation and match it against the token passed to the later
 * notify callback. Purchase and consume use the product id as the token; the other operations use
 * a fresh Object, so only identity matters.
 */
public class GooglePlayStore implements IStoreEventListener {

    private final Activity m_Activity;

    private final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private final String CRYPT_ALGORITM = "Blowfish";
    /**
     * Set once in the constructor and used only as the Blowfish key bytes in encryptText and
     * decryptText.
     */
    private final String CRYPT_KEY;

    /**
     * Billing API version 3, passed as the first argument of every service call.
     */
    private final int IAP_API = 3;
    private final String IAP_TYPE = "inapp";
    private final String SUBS_TYPE = "subs";
    /**
     * Passed to startIntentSenderForResult so that onActivityResult can recognise the purchase
     * screen's result.
     */
    private final int IAP_PURCHASE_REQUEST_CODE = 4201;

    /** Success. */
    private final int RESULT_OK = 0;
    /** Used by an application when a user cancels the purchase screen. */
    private final int RESULT_USER_CANCELED = 1;
    /** Used by an application when the device does not support this API. */
    private final int  RESULT_BILLING_UNAVAILABLE = 3;
    /** Used by an application when it requests a SKU that is unavailable. */
    private final int  RESULT_ITEM_UNAVAILABLE = 4;
    /** Invalid arguments were provided to the API. */
    private final int  RESULT_DEVELOPER_ERROR = 5;
    /** Used by an application when an unknown error was triggered. */
    private final int  RESULT_ERROR = 6;
    /** Used by an application when the requested SKU has already been purchased. */
    private final int  RESULT_ITEM_ALREADY_OWNED = 7;
    /** The item cannot be consumed because it is not owned. */
    private final int  RESULT_ITEM_NOT_OWNED = 8;

    /** * Used to specify that a product is a non-consumable in-app product. */
    private final int PRODUCT_TYPE_NON_CONSUMABLE = 0;
    /** * Used to specify that a product is a consumable in-app product. */
    private final int PRODUCT_TYPE_CONSUMABLE = 1;
    /** * Used to specify that a product is a subscription. */
    private final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    /** * Used to specify that the actual product type is unknown. */
    private final int PRODUCT_TYPE_UNDEFINED = 3;

    private IInAppBillingService m_Service = null;
    private ServiceConnection m_ServiceConnection = null;
    /**
     * Only decides which log line handleServiceReady writes, so a reconnection after
     * onServiceDisconnected can be told apart from the first connection.
     */
    private boolean m_IsFirstRun = true;

    /**
     * Product id of the purchase in flight, or null when idle. Non-null blocks any new purchase
     * and any consume of the same id, and every handlePurchase* outcome clears it.
     */
    private String m_PurchaseToken = null;
    /**
     * Product id of the consume in flight, or null. Non-null blocks any new consume and any
     * purchase of the same id.
     */
    private String m_ConsumeToken = null;
    /**
     * These three hold the Object token of the running restore, purchase-details or
     * product-details operation, and a non-null value rejects a second call of the same kind.
     */
    private Object m_RestoreToken = null;
    private Object m_PurchaseDetailsToken = null;
    private Object m_QueryToken = null;

    /**
     * Cache of the last known purchase record per product id. It is touched from AsyncTask
     * threads, so every access locks the map itself rather than this object.
     */
    private Map<String, PurchaseInfo> m_PurchaseInfo = new HashMap<String, PurchaseInfo>();
    /**
     * Product type codes registered through setProductType. An id missing here counts as
     * PRODUCT_TYPE_UNDEFINED and is billed as an in-app item.
     */
    private Map<String, Integer> m_ProductTypes = new HashMap<String, Integer>();

    private final String TAG = "GooglePlayStore";

    public GooglePlayStore(Activity activity) {

        m_Activity = activity;
        // The key is computed here, before the connection callbacks below can run, from the
        // activity and a fixed identifier string.
        CRYPT_KEY = Security.getUniqueDeviceId(activity, "{BAC0DEB9-4FAF-49E1-BDC6-FB99B9361EF4}");

        m_ServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // Stored before the support check, so an unsupported result still leaves m_Service
                // non-null and destroy will unbind.
                m_Service = IInAppBillingService.Stub.asInterface(service);

                try {

                    // Only RESULT_OK for API 3 with the inapp type counts as ready; any other code
                    // goes to native code unchanged together with the message.
                    int response = m_Service.isBillingSupported(IAP_API, m_Activity.getPackageName(), IAP_TYPE);

                    if (response == RESULT_OK) {

                        handleServiceReady();

                    } else {

                        handleServiceNotSupported(response, "Billing verion or type is not supported.");
                    }

                } catch (RemoteException e) {

                    // A remote failure during the check is also reported as not supported rather
                    // than as ready.
                    handleServiceNotSupported(RESULT_ITEM_ALREADY_OWNED, "Failed to invoke 'isBillingSupported'.");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                handleServiceNotReady();

                // Once this is null, every public operation fails fast with "Billing service is
                // not ready." until onServiceConnected sets it again.
                m_Service = null;
            }
        };

        Intent bindingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        // Restricting the intent to the Play Store package makes it explicit, so the bind targets
        // that package only.
        bindingIntent.setPackage("com.android.vending");

        // When bindService returns false no connection callback will follow, so the failure is
        // reported right here, inside the constructor.
        if (!m_Activity.bindService(bindingIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE)) {

            handleServiceNotSupported(RESULT_BILLING_UNAVAILABLE, "Failed to bind to IAP service.");
        }
    }

    @Override
    public void destroy() {

        // Unbinds only once a connection has delivered a service; if the service never connected,
        // nothing is unbound.
        if (m_Service != null) {

            m_Activity.unbindService(m_ServiceConnection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        // Results for any other request code are ignored here.
        switch (requestCode) {

            case IAP_PURCHASE_REQUEST_CODE: {

                handlePurchaseResult(resultCode, resultIntent);
                break;
            }
        }
    }

    private void handleServiceReady() {

        if (m_IsFirstRun) {

            Log.d(TAG, "Service ready.");

        } else {

            Log.d(TAG, "Service connected restored.");
        }

        m_IsFirstRun = false;

        // Also called on every reconnection, so native code can get the ready notification more
        // than once.
        notifyServiceReady();
    }


    private void handleServiceNotReady() {

        Log.d(TAG, "Service connection lost.");

        notifyServiceNotReady();
    }

    private void handleServiceNotSupported(int result, String message) {

        Log.d(TAG, "Service not ready.");

        notifyServiceNotSupported(result, message);
    }

    /**
     * Should be called before getProductDetails or purchase for the id; a later call overwrites
     * the earlier type.
     */
    public synchronized void setProductType(String productId, int productType) {

        m_ProductTypes.put(productId, productType);
    }

    private Integer getProductType(String productId) {

        Integer productType = m_ProductTypes.get(productId);

        if (productType == null) {

            productType = PRODUCT_TYPE_UNDEFINED;
        }

        return productType;
    }

    /**
     * Returns the ids whose registered type is in productTypes, then every id with no registered
     * type. For example, with a typed 1, b typed 2 and c unregistered, the set {0,1} yields [a, c]
     * and the set {2} yields [b, c].
     */
    private ArrayList<String> selectProductsWithGivenTypes(String[] productIds, Integer[] productTypes) {

        ArrayList<String> productsToQuery = new ArrayList<String>();

        for (Integer productType : productTypes) {

            for (String productId : productIds) {

                Integer aProductType = m_ProductTypes.get(productId);

                if (aProductType != null && aProductType == productType) {

                    productsToQuery.add(productId);
                }
            }
        }

        // Unregistered ids are appended to every selection, so getProductDetails asks both the
        // inapp and the subs queries about them.
        for (String productId : productIds) {

            if (!m_ProductTypes.containsKey(productId)) {

                productsToQuery.add(productId);
            }
        }

        return productsToQuery;
    }

    /**
     * Returns the token, which is the product id. Any refusal or failure arrives later through
     * notifyPurchaseFailed.
     */
    public synchronized Object purchase(final String productId) {

        if (m_Service == null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // handlePurchaseFailed also clears m_PurchaseToken, which logs the failure the
                    // same way as the background failures below.
                    handlePurchaseFailed(productId, productId, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return productId;
        }

        // A purchase is refused while any purchase is pending, or while this same product is being
        // consumed; other consumes may run alongside.
        boolean isPurchaseInProgress = (m_PurchaseToken != null);
        boolean isConsumptionInProgress = (m_ConsumeToken != null && m_ConsumeToken.equals(productId));

        if (isPurchaseInProgress || isConsumptionInProgress) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Refusals call the notify method directly, skipping handlePurchaseFailed, so
                    // the pending operation's token stays set.
                    if (isPurchaseInProgress) {

                        notifyPurchaseFailed(productId, productId, RESULT_ERROR, "Purchase already in progress.");

                    } else {

                        notifyPurchaseFailed(productId, productId, RESULT_ERROR, "Consumption of this product is already in progress.");
                    }
                }
            });

            return productId;
        }

        // Set while still holding the lock, so a second purchase call from another thread is
        // rejected before the background task starts.
        m_PurchaseToken = productId;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    int productType = getProductType(productId);
                    // Only a registered subscription uses the subs type; consumable,
                    // non-consumable and unregistered ids all use inapp.
                    String type = productType == PRODUCT_TYPE_SUBSCRIPTION ? SUBS_TYPE : IAP_TYPE;

                    Bundle intentBundle = m_Service.getBuyIntent(IAP_API, m_Activity.getPackageName(), productId, type, null);
                    int responseCode = intentBundle.getInt("RESPONSE_CODE");

                    if (responseCode == RESULT_OK) {

                        PendingIntent intent = intentBundle.getParcelable("BUY_INTENT");

                        // On success the purchase stays pending; its outcome comes back through
                        // onActivityResult into handlePurchaseResult, which still relies on
                        // m_PurchaseToken.
                        m_Activity.startIntentSenderForResult(intent.getIntentSender(), IAP_PURCHASE_REQUEST_CODE, new Intent(), 0,0,0);

                    } else if (responseCode == RESULT_ITEM_ALREADY_OWNED) {

                        // An already-owned item is reported as restored rather than failed, and
                        // this ends the pending purchase.
                        handlePurchaseRestored(m_PurchaseToken, productId);

                    } else {

                        handlePurchaseFailed(m_PurchaseToken, productId, responseCode, "Failed to get buy intent.");
                    }
                }

                catch (IntentSender.SendIntentException e) {

                    handlePurchaseFailed(m_PurchaseToken, productId, RESULT_ERROR, e.getMessage());
                }

                catch (RemoteException e) {

                    handlePurchaseFailed(m_PurchaseToken, productId, RESULT_ERROR, e.getMessage());
                }

                return null;
            }

        }.execute();

        return m_PurchaseToken;
    }

    private synchronized void handlePurchaseResult(int result, Intent resultIntent) {

        if (result == Activity.RESULT_OK) {

            // Falls back to the activity result when the extra is missing. For example, with
            // Activity.RESULT_OK (-1) and no extra, responseCode is -1, the else branch runs, and
            // the log shows "Unknown result code -1.".
            int responseCode = resultIntent.getIntExtra("RESPONSE_CODE", result);

            if (responseCode == RESULT_OK) {

                String purchaseData = resultIntent.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = resultIntent.getStringExtra("INAPP_DATA_SIGNATURE");

                try {

                    JSONObject purchase = new JSONObject(purchaseData);
                    String productId = purchase.getString("productId");
                    int purchaseState = purchase.getInt("purchaseState");

                    // The product in the returned purchase data must be the one this purchase
                    // asked for; otherwise the pending purchase is failed with the requested id.
                    if (m_PurchaseToken.equals(productId) == false) {

                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Store response does not match to the request made.");

                    } else {

                        // Going by the branch messages, state 0 is purchased, 1 cancelled and 2
                        // refunded; only 0 hands the raw purchase JSON and signature to native
                        // code.
                        if (0 == purchaseState) {

                            handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchaseData, signature);

                        } else {

                            if (1 == purchaseState) {

                                handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Purchase was cancelled");

                            } else if (2 == purchaseState) {

                                handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Purchase was refunded.");

                            } else {

                                handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Unknown product state.");
                            }
                        }
                    }
                }

                catch (JSONException e) {

                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Failed to parse purchase data.");
                }

                catch (Exception e) {

                    // Some exceptions carry no message, so the class name is used to keep the
                    // failure text non-empty.
                    String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName() + " exception was thrown.";
                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
                }

            } else {

                handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, responseCode, "Failed to purchase product.");
            }

        } else if (result == Activity.RESULT_CANCELED) {

            // The user dismissed the purchase screen, which is reported as cancelled rather than
            // failed.
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);

        } else {

            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Unknown activity response.");
        }
    }

    private synchronized void handlePurchaseSucceeded(Object token, String productId, String purchaseData, String purchaseSignature) {

        Log.i(TAG, String.format("%s: Purchase succeded.", productId));

        // The token is cleared before notifying, so a new purchase started from inside the native
        // callback is not rejected as already in progress.
        m_PurchaseToken = null;
        notifyPurchaseSucceeded(token, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseRestored(Object token, String productId) {

        Log.i(TAG, String.format("%s: Purchase restored.", productId));

        m_PurchaseToken = null;
        notifyPurchaseRestored(token, productId);
    }

    private synchronized void handlePurchaseCancelled(Object token, String productId) {

        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));

        m_PurchaseToken = null;
        notifyPurchaseCancelled(token, productId);
    }

    private synchronized void handlePurchaseFailed(Object token, String productId, int code, String message) {

        Log.e(TAG, String.format(
            "%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(code), message));

        m_PurchaseToken = null;
        notifyPurchaseFailed(token, productId, code, message);
    }

    /**
     * Mirrors purchase: returns the product id as the token and reports refusals through
     * notifyConsumeFailed.
     */
    public synchronized Object consume(final String productId) {

        if (m_Service == null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    handleConsumeFailed(productId, productId, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return productId;
        }

        // A consume is refused while any consume is pending, or while this same product is being
        // purchased.
        boolean isConsumptionInProgress = (m_ConsumeToken != null);
        boolean isPurchaseInProgress = (m_PurchaseToken != null && m_PurchaseToken.equals(productId));

        if (isConsumptionInProgress || isPurchaseInProgress) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (isConsumptionInProgress) {

                        notifyConsumeFailed(productId, productId, RESULT_ERROR, "Consumption already in progress.");

                    } else {

                        notifyConsumeFailed(productId, productId, RESULT_ERROR, "Purchase of this product is already in progress.");
                    }
                }
            });

            return productId;
        }

        m_ConsumeToken = productId;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // The cached record is used first, and the service is queried only when the
                    // product is not cached.
                    PurchaseInfo purchaseInfo = getPurchaseInfo(productId);

                    if (purchaseInfo == null) {

                        updatePurchaseInfo();
                        purchaseInfo = getPurchaseInfo(productId);
                    }

                    if (purchaseInfo != null && purchaseInfo.purchaseToken != null) {

                        int result = m_Service.consumePurchase(IAP_API, m_Activity.getPackageName(), purchaseInfo.purchaseToken);

                        if (result == RESULT_ITEM_NOT_OWNED) {

                            // The cached purchase token may be stale; refresh it and retry once with a newer token.
                            updatePurchaseInfo();
                            PurchaseInfo updatedPurchaseInfo = getPurchaseInfo(productId);

                            // Retries only when the refresh yields a different token; if the token
                            // is the same or the record is gone, result stays
                            // RESULT_ITEM_NOT_OWNED and the not-purchased failure below is
                            // reported.
                            if (updatedPurchaseInfo != null && updatedPurchaseInfo.purchaseToken != null
                                    && updatedPurchaseInfo.purchaseToken.equals(purchaseInfo.purchaseToken) == false) {

                                result = m_Service.consumePurchase(IAP_API, m_Activity.getPackageName(), updatedPurchaseInfo.purchaseToken);
                            }
                        }

                        if (result == RESULT_OK) {

                            handleConsumeSucceeded(m_ConsumeToken, productId);

                        } else if (result == RESULT_ITEM_NOT_OWNED){

                            handleConsumeFailed(m_ConsumeToken, productId, result, "Product was not purchased therefore cannot be consumed.");

                        } else {

                            handleConsumeFailed(m_ConsumeToken, productId, result, "Unexpected consume result.");
                        }

                    }  else if (purchaseInfo != null && purchaseInfo.purchaseToken == null) {

                        handleConsumeFailed(m_ConsumeToken, productId, RESULT_ERROR, "Product information does not contain purchase token.");

                    } else {

                        handleConsumeFailed(m_ConsumeToken, productId, RESULT_ERROR, "Product information is not available.");
                    }
                }

                catch (RemoteException e) {

                    handleConsumeFailed(m_ConsumeToken, productId, RESULT_ERROR, e.getMessage());
                }

                return null;
            }

        }.execute();

        return m_ConsumeToken;
    }

    private synchronized void handleConsumeSucceeded(Object token, String productId) {

        Log.i(TAG, String.format("Consume succeeded: %s", productId));

        m_ConsumeToken = null;
        // Dropping the cached record makes a later consume or details query for this product fetch
        // fresh data from the service.
        removePurchaseInfo(productId);
        notifyConsumeSucceeded(token, productId);
    }

    private synchronized void handleConsumeFailed(Object token, String productId, int code, String message) {

        Log.e(TAG, String.format(
            "%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(code), message));

        m_ConsumeToken = null;
        notifyConsumeFailed(token, productId, code, message);
    }

    public Object restoreProducts() {

        // Each call makes its own token, even a rejected one, so the caller can match the failure
        // to this particular call.
        final Object restoreToken = new Object();

        if (m_Service == null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    handleRestoreFailed(restoreToken, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return restoreToken;
        }

        // Rejections notify directly, leaving the running restore's token in place.
        if (m_RestoreToken != null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    notifyRestoreFailed(restoreToken, RESULT_ERROR, "Restore already in progress.");
                }
            });

            return restoreToken;
        }

        m_RestoreToken = restoreToken;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // Pages through the inapp purchases first, then the subs purchases. A
                    // non-empty continuation token repeats the request for the same type with that
                    // token.
                    String type = IAP_TYPE;
                    String continuation = null;

                    while (true) {

                        Bundle response = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), type, continuation);

                        int result = response.getInt("RESPONSE_CODE");

                        if (result == RESULT_OK) {

                            ArrayList<String> productIdList = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDetailsList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                            // The three lists run in parallel by index: item i of each describes
                            // the same purchase.
                            for (int productIndex = 0; productIndex < purchaseDetailsList.size(); productIndex++) {

                                String productDetails = purchaseDetailsList.get(productIndex);
                                String productSignature = signatureList.get(productIndex);
                                String productId = productIdList.get(productIndex);

                                // Each restored purchase is cached here, so a later consume can
                                // use it without another service query.
                                addPurchaseInfo(productDetails, productSignature);

                                // Native code gets one notifyRestoreProduct per owned product
                                // before the final success or failure notification.
                                handleRestoreProduct(m_RestoreToken, productId);
                            }

                            continuation = response.getString("INAPP_CONTINUATION_TOKEN");

                            // A null or empty continuation ends the current type. After inapp this
                            // switches to subs; after subs the loop ends and success is reported.
                            if (continuation == null || continuation.isEmpty()) {

                                if (type.equals(IAP_TYPE) == false) {

                                    break;

                                } else {

                                    type = SUBS_TYPE;
                                }
                            }

                        } else {
                            // An error on any page stops the restore, but the products already
                            // reported and cached stay that way.
                            handleRestoreFailed(m_RestoreToken, result, "Failed to get purchases.");
                            return null;
                        }
                    }

                    handleRestoreSucceeded(m_RestoreToken);
                }

                catch (RemoteException e) {

                    handleRestoreFailed(m_RestoreToken, RESULT_ERROR, e.getMessage());
                }

                return null;
            }

        }.execute();

        return restoreToken;
    }

    private synchronized void handleRestoreProduct(Object token, String productId) {

        Log.i(TAG, String.format("Product restored: %s", productId));
        notifyRestoreProduct(token, productId);
    }

    private synchronized void handleRestoreSucceeded(Object token) {

        Log.i(TAG, String.format("Restore succeded."));

        m_RestoreToken = null;
        notifyRestoreSucceeded(token);
    }

    private synchronized void handleRestoreFailed(Object token, int code, String message) {

        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(code), message));

        m_RestoreToken = null;
        notifyRestoreFailed(token, code, message);
    }

    public synchronized Object getPurchaseDetails(final String productId) {

        // Like restoreProducts, each call gets a fresh token, and only one details query can run
        // at a time.
        final Object purchaseDetailsToken = new Object();

        if (m_Service == null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    handlePurchaseDetailsFailed(purchaseDetailsToken, productId, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return purchaseDetailsToken;
        }

        if (m_PurchaseDetailsToken != null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    notifyPurchaseDetailsFailed(purchaseDetailsToken, productId, RESULT_ERROR, "Query already in progress.");
                }
            });

            return purchaseDetailsToken;
        }

        m_PurchaseDetailsToken = purchaseDetailsToken;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // Refreshes the whole cache before reading, so the record returned reflects
                    // the service's current list rather than an older cached one.
                    int result = updatePurchaseInfo();
                    PurchaseInfo purchaseInfo = getPurchaseInfo(productId);

                    // Success needs a RESULT_OK refresh and a cached record with both data and
                    // signature. Otherwise the refresh code is reported, which can be RESULT_OK
                    // when the product simply is not owned.
                    if (result == RESULT_OK && purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseSignature != null) {

                        handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, productId, purchaseInfo.purchaseData, purchaseInfo.purchaseSignature);

                    } else {

                        handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productId, result, "Failed to query purchase details.");
                    }
                }

                catch (Exception e) {

                    handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productId, RESULT_ERROR, e.getMessage());
                }

                return null;
            }

        }.execute();

        return m_PurchaseDetailsToken;
    }

    private synchronized void handlePurchaseDetailsSucceeded(Object token, String productId, String purchaseData, String purchaseSignature) {

        Log.i(TAG, String.format("Purchase details query succeded."));

        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsSucceeded(token, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseDetailsFailed(Object token, String productId, int code, String message) {

        Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(code), message));

        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsFailed(token, productId, code, message);
    }


    /**
     * Returns a fresh token; the detail JSON strings arrive later through notifyQuerySucceeded.
     */
    public synchronized Object getProductDetails(final String[] productIds) {

        final Object queryToken = new Object();

        if (m_Service == null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    handleQueryFailed(queryToken, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return queryToken;
        }

        if (m_QueryToken != null) {

            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    notifyQueryFailed(queryToken, RESULT_ERROR, "Query already in progress.");
                }
            });

            return queryToken;
        }

        m_QueryToken = queryToken;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    ArrayList<String> results = new ArrayList<String>();
                    ArrayList<String> details = new ArrayList<String>();

                    Map<String, ArrayList<String>> bundledIds = new HashMap<String, ArrayList<String>>();

                    // Consumable and non-consumable ids go into the inapp query and subscriptions
                    // into the subs query; unregistered ids go into both.
                    bundledIds.put(IAP_TYPE, selectProductsWithGivenTypes(productIds, new Integer[] {PRODUCT_TYPE_NON_CONSUMABLE, PRODUCT_TYPE_CONSUMABLE}));
                    bundledIds.put(SUBS_TYPE, selectProductsWithGivenTypes(productIds, new Integer[] {PRODUCT_TYPE_SUBSCRIPTION}));


                    // HashMap order decides which type is queried first. A failure for either type
                    // fails the whole query, and details already gathered are discarded.
                    for (Map.Entry<String, ArrayList<String>> entry : bundledIds.entrySet()) {

                        ArrayList<String> ids = entry.getValue();

                        // Types with no ids are skipped without a service call, so an empty
                        // productIds ends with an empty successful result.
                        if (ids.size() > 0) {

                            Bundle idsBundle = new Bundle();

                            idsBundle.putStringArrayList("ITEM_ID_LIST", ids);

                            Bundle response = m_Service.getSkuDetails(
                                IAP_API, m_Activity.getPackageName(), entry.getKey(), idsBundle);

                            int responseCode = response.getInt("RESPONSE_CODE");

                            if (responseCode == RESULT_OK) {

                                details.addAll(response.getStringArrayList("DETAILS_LIST"));

                            } else{

                                handleQueryFailed(m_QueryToken, responseCode, "Failed to query product details.");
                                return null;
                            }
                        }
                    }

                    // The cache is refreshed only after all detail queries succeed. Its return
                    // code is ignored, so a failed refresh still lets the query succeed using
                    // whatever stays cached.
                    updatePurchaseInfo();

                    Map<String, JSONObject> productsWithPurchaseData = new HashMap<String, JSONObject>();

                    for (String detail : details) {

                        try {

                            JSONObject json = new JSONObject(detail);
                            String productId = json.getString("productId");
                            PurchaseInfo purchaseInfo = getPurchaseInfo(productId);

                            // Owned products get their purchase JSON and signature added as two
                            // extra fields on the detail object; products with no cached record
                            // pass through unchanged.
                            if (purchaseInfo != null) {

                                json.put("purchaseData", purchaseInfo.purchaseData);
                                json.put("purchaseSignature", purchaseInfo.purchaseSignature);

                                productsWithPurchaseData.put(productId, json);

                            } else {

                                results.add(detail);
                            }
                        }

                        catch (JSONException e) {

                            // A detail that cannot be parsed, or that lacks productId, is passed
                            // through as the raw string rather than dropped.
                            results.add(detail);
                        }
                    }

                    // Owned products come after all unowned ones, in map order, and a product id
                    // listed twice in the details keeps only its last object.
                    for (String productId : productsWithPurchaseData.keySet()) {

                        results.add(productsWithPurchaseData.get(productId).toString());
                    }

                    handleQuerySucceeded(m_QueryToken, results.toArray(new String[results.size()]));
                }

                catch (RemoteException e) {

                    handleQueryFailed(m_QueryToken, RESULT_ERROR, e.getMessage());
                }

                return null;
            }

        }.execute();

        return m_QueryToken;
    }

    private synchronized void handleQuerySucceeded(Object token, String[] results) {

        Log.i(TAG, String.format("Query succeded."));

        m_QueryToken = null;
        notifyQuerySucceeded(token, results);
    }

    private synchronized void handleQueryFailed(Object token, int code, String message) {

        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s",
                resultToString(code), message));

        m_QueryToken = null;
        notifyQueryFailed(token, code, message);
    }

    /**
     * Implemented in native code. The handle methods call these with their lock held, after
     * clearing the matching busy token.
     */
    private native void notifyServiceReady();

    private native void notifyServiceNotReady();

    private native void notifyServiceNotSupported(int code, String message);

    private native void notifyPurchaseSucceeded(Object token, String productId, String purchaseData, String purchaseSignature);

    private native void notifyPurchaseRestored(Object token, String productId);

    private native void notifyPurchaseCancelled(Object token, String productId);

    private native void notifyPurchaseFailed(Object token, String productId, int code, String message);

    private native void notifyConsumeSucceeded(Object token, String productId);

    private native void notifyConsumeFailed(Object token, String productId, int code, String message);

    private native void notifyRestoreProduct(Object token, String productId);

    private native void notifyRestoreSucceeded(Object token);

    private native void notifyRestoreFailed(Object token, int code, String message);

    private native void notifyPurchaseDetailsSucceeded(Object token, String productId, String purchaseInfo, String purchaseSignature);

    private native void notifyPurchaseDetailsFailed(Object token, String productId, int code, String message);

    private native void notifyQuerySucceeded(Object token, String[] details);

    private native void notifyQueryFailed(Object token, int code, String message);

    /**
     * Maps the billing response codes to their names for log lines; any other value, such as 9,
     * becomes "Unknown result code 9.".
     */
    private String resultToString(int result) {

        switch(result) {

            case RESULT_OK: return "RESULT_OK";
            case RESULT_USER_CANCELED: return "RESULT_USER_CANCELED";
            case RESULT_BILLING_UNAVAILABLE: return  "RESULT_BILLING_UNAVAILABLE";
            case RESULT_ITEM_UNAVAILABLE: return "RESULT_ITEM_UNAVAILABLE";
            case RESULT_DEVELOPER_ERROR: return "RESULT_DEVELOPER_ERROR";
            case RESULT_ERROR: return "RESULT_ERROR";
            case RESULT_ITEM_ALREADY_OWNED: return "RESULT_ITEM_ALREADY_OWNED";
            case RESULT_ITEM_NOT_OWNED: return "RESULT_ITEM_NOT_OWNED";
        }

        return String.format("Unknown result code %d.", result);
    }

    /**
     * Encrypts with Blowfish, using the bytes of CRYPT_KEY in the platform default charset, then
     * Base64-encodes the result without line breaks.
     */
    private String encryptText(String text) throws GeneralSecurityException {

        SecretKeySpec keySpec = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITM);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
    }

    /**
     * Reverses encryptText: Base64-decodes without wrap, decrypts with the same key bytes and
     * algorithm, and builds the string in the default charset.
     */
    private String decryptText(String text) throws GeneralSecurityException {

        SecretKeySpec keySpec = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITM);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);

        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)));
    }

    /**
     * Rebuilds the cache from the service. Every returned purchase is added or replaced, and each
     * cached id that did not come back is removed. Returns the last RESPONSE_CODE seen, or
     * RESULT_ERROR on a remote failure.
     */
    private int updatePurchaseInfo() {

        Set<String> knownProductIds = new HashSet<String>();

        // The ids are copied under the lock so that the slow service calls below run without
        // holding it.
        synchronized (m_PurchaseInfo) {

            for (String knownProductId : m_PurchaseInfo.keySet()) {

                knownProductIds.add(knownProductId);
            }
        }

        String type = IAP_TYPE;
        String continuation = null;
        int result = RESULT_OK;

        while (true) {

            Bundle response = null;

            try {

                response = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), type, continuation);

            } catch (RemoteException e) {

                // Returns before pruning, so cached entries survive a remote failure, while
                // entries added on earlier pages stay added.
                return RESULT_ERROR;
            }

            result = response.getInt("RESPONSE_CODE");

            if (result == RESULT_OK) {

                ArrayList<String> purchaseDetailsList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int productIndex = 0; productIndex < purchaseDetailsList.size(); productIndex++) {

                    String productDetails = purchaseDetailsList.get(productIndex);
                    String productSignature = signatureList.get(productIndex);
                    String productId = addPurchaseInfo(productDetails, productSignature);

                    if (productId != null) {

                        knownProductIds.remove(productId);
                    }
                }

                continuation = response.getString("INAPP_CONTINUATION_TOKEN");

                if (continuation == null || continuation.isEmpty()) {

                    if (type.equals(IAP_TYPE) == false) {

                        break;

                    } else {

                        type = SUBS_TYPE;
                    }
                }

            } else{

                // A failing page still falls through to the pruning below, so ids not seen before
                // the failure are dropped from the cache.
                break;
            }
        }

        // Any id still in the set came back on no page, so the service no longer lists it as
        // owned.
        for (String knownProductId : knownProductIds) {

            removePurchaseInfo(knownProductId);
        }

        return result;
    }

    /**
     * Parses productId and purchaseToken from the purchase JSON and caches the record, replacing
     * any earlier one for that product. Returns the product id, or null when parsing fails, in
     * which case nothing is cached.
     */
    private String addPurchaseInfo(String purchaseData, String purchaseSignature) {

        try {

            PurchaseInfo info = new PurchaseInfo();
            JSONObject purchaseDetails = new JSONObject(purchaseData);

            info.productId = purchaseDetails.getString("productId");
            info.purchaseToken = purchaseDetails.getString("purchaseToken");
            info.purchaseData = purchaseData;
            info.purchaseSignature = purchaseSignature;

            synchronized (m_PurchaseInfo) {

                if (m_PurchaseInfo.containsKey(info.productId)) {

                    m_PurchaseInfo.remove(info.productId);
                }

                m_PurchaseInfo.put(info.productId, info);
            }

            return info.productId;
        }

        catch (Exception e) {

            return null;
        }
    }

    private void removePurchaseInfo(String productId) {

        synchronized (m_PurchaseInfo) {

            if (m_PurchaseInfo.containsKey(productId)) {

                m_PurchaseInfo.remove(productId);
            }
        }
    }

    /**
     * Returns null for products with no cached record; callers treat null as not owned or not yet
     * loaded.
     */
    private PurchaseInfo getPurchaseInfo(String productId) {

        synchronized (m_PurchaseInfo) {

            if (m_PurchaseInfo.containsKey(productId)) {

                return m_PurchaseInfo.get(productId);

            } else {

                return null;
            }
        }
    }

    /**
     * One cached purchase: the raw purchase JSON and its signature as the service returned them,
     * plus the product id and token parsed out of that JSON.
     */
    private class PurchaseInfo {

        public String productId;
        public String purchaseToken;
        public String purchaseData;
        public String purchaseSignature;
    }
}
