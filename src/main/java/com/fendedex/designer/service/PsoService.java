/*
 * Runs the app's background network work against the remote shop API on an IntentService worker
 * thread: uploading pending images, syncing the local open cart with the remote cart, placing the
 * payment for an order, and fetching an invoice number. onCreate opens the local database and
 * builds one authenticated client, which all handlers share. onHandleIntent picks a handler by the
 * intent action and stores the caller's ResultReceiver in a field, so handlers and upload
 * callbacks can send MSG_ codes with RESULT_ extras back. finishOrder reads the cart token, prices
 * and expected delivery date that syncCart stores in the database.
 */
package com.fendedex.designer.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.CartInvoicedataActivity;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.checkout.payment.CreditCardPayment;
import com.fendedex.designer.checkout.payment.DebitPayment;
import com.fendedex.designer.checkout.payment.KlarnaPayment;
import com.fendedex.designer.checkout.payment.PayPalPayment;
import com.fendedex.designer.checkout.payment.Payment;
import com.fendedex.designer.checkout.payment.PaymentType;
import com.fendedex.designer.checkout.payment.PrePayment;
import com.fendedex.designer.components.ImageManager;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.upload.PsoUpload3;
import com.fendedex.designer.upload.UploadNotification;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.util.MathUtil;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.plt.authentication.PltAuthenticator;
import com.fendedex.plt.authentication.PltJwtAuthenticator;
import com.fendedex.plt.client.PltApplicationInfo;
import com.fendedex.plt.client.PltClient;
import com.fendedex.plt.client.PltException;
import com.fendedex.plt.client.PltResponse;
import com.fendedex.plt.impl.PltDesigner;
import com.fendedex.plt.impl.PsoWebapi;

import java.io.File;
import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the upload listener, so PsoUpload3 progress reaches the same receiver and
 * notification that uploadImages set up.
 */
public class PsoService extends IntentService implements PsoUpload3.OnUploadProgressListener {

	/**
	 * Result codes passed to ResultReceiver.send; apart from MSG_UPLOAD_START, which is 0, each
	 * code is a distinct power of two.
	 */
	public static final int MSG_UPLOAD_START 			= 0x00000000;
	public static final int MSG_UPLOAD_PROGRESS			= 0x00000001;
	public static final int MSG_UPLOAD_FINISHED			= 0x00000002;
	public static final int MSG_UPLOAD_FAULT			= 0x00000004;
	
	public static final int MSG_CART_SYNCED				= 0x00000008;
	public static final int MSG_ORDER_FINISHED			= 0x00000010;
	public static final int MSG_INVOICENUMBER_RETRIEVED	= 0x00000020;
	
	public static final int MSG_CART_SYNC_FAILED		= 0x00000040;
	public static final int MSG_ORDER_FINISH_FAILED		= 0x00000080;
	public static final int MSG_RETRIEVE_INVOICENUMBER_FAILED = 0x00000100;
	
	/**
	 * Declared error code; none of the handlers here sends it.
	 */
	public static final int ERR_ILLEGAL_ARGUMENTS	= 0x00000001;
	
	/**
	 * Bundle keys that handlers add to the result data next to the copied request extras.
	 */
	public static final String RESULT_ERROR_MESSAGE					= "com.fendedex.designer.service.PsoService.RESULT_ERROR_MESSAGE";
	public static final String RESULT_EXPECTED_DELIVERYDATE	 		= "com.fendedex.designer.service.PsoService.RESULT_EXPECTED_DELIVERYDATE";
	public static final String RESULT_UPLOAD_PROGRESS 				= "com.fendedex.designer.service.PsoService.RESULT_UPLOAD_PROGRESS";
	public static final String RESULT_CART_INVOICEDATA_SYNCED 		= "com.fendedex.designer.service.PsoService.RESULT_CART_INVOICEDATA_SYNCED";
	public static final String RESULT_CART_VALID 					= "com.fendedex.designer.service.PsoService.RESULT_CART_VALID";
	public static final String RESULT_CART_ITEMS_VALID				= "com.fendedex.designer.service.PsoService.RESULT_CART_ITEMS_VALID";
	public static final String RESULT_INVOICE_NUMBER				= "com.fendedex.designer.service.PsoService.RESULT_INVOICE_NUMBER";
	public static final String RESULT_PAYPAL_APPROVAL_URL			= "com.fendedex.designer.service.PsoService.RESULT_PAYPAL_APPROVAL_URL";
	public static final String RESULT_TOTALPRICE					= "com.fendedex.designer.service.PsoService.RESULT_TOTALPRICE";

	/**
	 * Intent extra keys read by onHandleIntent and the handlers; ARG_RESULT_RECEIVER is removed
	 * before any handler copies the extras.
	 */
	public static final String ARG_RESULT_RECEIVER = "com.fendedex.designer.service.PsoService.ARG_RESULT_RECEIVER";
	public static final String ARG_REQUEST_ID = "com.fendedex.designer.service.PsoService.ARG_REQUEST_ID";
	public static final String ARG_INVOICE_DATA = "com.fendedex.designer.service.PsoService.ARG_INVOICE_DATA";
	public static final String ARG_PAYMENT_DATA = "com.fendedex.designer.service.PsoService.ARG_PAYMENT_DATA";
	
	/**
	 * Intent actions recognised by onHandleIntent; any other action is ignored and nothing is sent
	 * back.
	 */
	public static final String ACTION_UPLOAD_IMAGE = "com.fendedex.designer.service.PsoService.ACTION_UPLOAD_IMAGE";
	public static final String ACTION_SYNC_CART = "com.fendedex.designer.service.PsoService.ACTION_SYNC_CART";
	public static final String ACTION_FINISH_ORDER = "com.fendedex.designer.service.PsoService.ACTION_FINISH_ORDER";
	public static final String ACTION_RETRIEVE_INVOICENUMBER = "com.fendedex.designer.service.PsoService.ACTION_RETRIEVE_INVOICENUMBER";
	
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String KEY_FILE = "privKey.pk8.pem";
	/**
	 * Scopes requested by the JWT authenticator; the client uses them for common, web API,
	 * designer and catalogue calls.
	 */
	private static final java.util.Collection<String> SCOPE = java.util.Arrays.asList(new String[] {"pltcommon","psowebapi","pltdesigner","pltcatalogue"});
	
	/**
	 * Shared database handle from OpenHelper, set once in onCreate and used by every handler and
	 * by onImageFinished.
	 */
	protected SQLiteDatabase obj_db;
	/**
	 * Replaced on each intent in onHandleIntent; upload callbacks send through whichever receiver
	 * the current upload intent supplied.
	 */
	protected ResultReceiver obj_receiver = null;
	
	protected PltClient obj_client;
	protected PltAuthenticator obj_authenticator;
	protected PltApplicationInfo obj_appInfo;
	
	/**
	 * Created in onUploadStart, so the progress, fault and finish callbacks rely on that callback
	 * having run first.
	 */
	protected UploadNotification obj_uploadNotification;
	/**
	 * Reset at upload start and set by onUploadFault, so onUploadFinish shows success only when no
	 * image failed.
	 */
	protected boolean is_uploadFault;
	
	public PsoService() {
		super("PsoService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		obj_db = OpenHelper.getInstance(this);
		
		// Falls back to this version when the package lookup fails, so the split below still
		// yields four parts.
		String str_versionName = "0.0.0.0";
		try {
			str_versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Pads the version to four parts: "1.2" becomes [1, 2, 0, 0], which gives "1.2" and "0.0"
		// as the two version strings. Parts beyond the fourth are ignored.
		ArrayList<String> aStr_versionParts = new ArrayList<String>();
		java.util.Collections.addAll(aStr_versionParts, str_versionName.split("\\."));
		while (aStr_versionParts.size() < 4) {
			aStr_versionParts.add("0");
		}
		
		obj_appInfo = new PltApplicationInfo(
				"android_" + Build.VERSION.SDK_INT, 
				aStr_versionParts.get(0) + "." + aStr_versionParts.get(1),
				aStr_versionParts.get(2) + "." + aStr_versionParts.get(3),
				Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.DEVICE + ")");
		
		try {
			// The private key is read from the app's assets; if reading or parsing fails, the
			// exception is swallowed and the authenticator field stays unset.
			obj_authenticator = new PltJwtAuthenticator(CLIENT_ID, this.getResources().getAssets().open(KEY_FILE), SCOPE);
		} catch (InvalidKeySpecException e) {
			
		} catch (IOException e) {
			
		} 
		obj_client = new PltClient(obj_appInfo, obj_authenticator);
	}
	
	/**
	 * Looks up the open cart (status '000') and asks the web API for its payment record to obtain
	 * a new invoice number. Without a cart token, it fails at once with an error message. A
	 * non-200 answer also adds an error message. A JSON or client exception sends the failure code
	 * without one.
	 */
	protected void retrieveInvoiceNumber(Intent obj_intent) {
		Bundle obj_resultData = new Bundle (obj_intent.getExtras());
		String str_cartToken;
		
		try {
			Cursor obj_cartCursor = obj_db.query("pso_cart", new String []{ "_id", "CART_TOKEN", "CART_ISMODIFIED"}, "CART_STATUS = '000'", null, null, null, null);
			if (obj_cartCursor.moveToFirst() && !TextUtils.isEmpty(obj_cartCursor.getString(1))) {
				str_cartToken = obj_cartCursor.getString(1);
			} else {
				obj_resultData.putString(RESULT_ERROR_MESSAGE, "Kein Warenkorb vorhanden!");
				obj_receiver.send(MSG_RETRIEVE_INVOICENUMBER_FAILED, obj_resultData);
				return;
			}
			// Only reached with a non-empty token, because the branch above returns otherwise.
			PltResponse obj_response = PsoWebapi.getPayment(obj_client, str_cartToken, "abcde");
			if (obj_response.int_statusCode == HttpStatus.SC_OK) {
				JSONObject obj_jsonResponse = new JSONObject(obj_response.str_content);
				
				String str_newInvoiceNumber = obj_jsonResponse.getString("INVOICENUMBER");
				obj_resultData.putString(RESULT_INVOICE_NUMBER, str_newInvoiceNumber);
				obj_receiver.send(MSG_INVOICENUMBER_RETRIEVED, obj_resultData);
				return;
			} else {
				obj_resultData.putString(RESULT_ERROR_MESSAGE, "Rechnungsnummer konnte nicht erstellt werden!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PltException e) {
			e.printStackTrace();
		}
		// Shared failure exit for the non-200 branch and both exception handlers; only the success
		// path returns earlier.
		obj_receiver.send(MSG_RETRIEVE_INVOICENUMBER_FAILED, obj_resultData);
	}
	
	/**
	 * Collects the paths of images still to upload, asks the designer API which image server to
	 * use, and hands both to PsoUpload3, whose callbacks below report start, progress, per-image
	 * results and the end. A null or empty cursor sends MSG_UPLOAD_FINISHED at once, without a
	 * start message or notification.
	 */
	protected void uploadImages(Intent obj_intent) {
		Cursor obj_images4Upload = ImageManager.getImages4Upload(this.getApplicationContext());
		
		
		if (obj_images4Upload != null) {
			if (obj_images4Upload.getCount() > 0) {
				// The array is sized from the row count and filled by cursor position, so row n's
				// first column lands at index n.
				String [] obj_uploadImages = new String[obj_images4Upload.getCount()];
				
				while(obj_images4Upload.moveToNext()) {
					obj_uploadImages[obj_images4Upload.getPosition()] = obj_images4Upload.getString(0);
				}
				
				String str_host;
				String str_drivername;
				try {
					// The first server entry under "_embedded.imageserver" is used. A non-200
					// status, a client error, a JSON error, or a missing Hostname or Drivername
					// each fall back to the same fixed host and driver.
					PltResponse obj_response = PltDesigner.getImageServer(obj_client);
					if (obj_response.int_statusCode == HttpStatus.SC_OK) {
						JSONObject obj_jsonResponse = new JSONObject(obj_response.str_content);
						
						JSONObject obj_imageServerJson;
						obj_imageServerJson = obj_jsonResponse.getJSONObject("_embedded").getJSONArray("imageserver").getJSONObject(0);

						str_host = obj_imageServerJson.optString("Hostname", "imgsrv2.example");
						str_drivername = obj_imageServerJson.optString("Drivername", "CustomerUploadSrv2");
					} else {
						str_host = "imgsrv2.example";
						str_drivername = "CustomerUploadSrv2";
					}
				} catch (PltException e) {
					str_host = "imgsrv2.example";
					str_drivername = "CustomerUploadSrv2";
				} catch (JSONException e) {
					str_host = "imgsrv2.example";
					str_drivername = "CustomerUploadSrv2";
				}
				
				// The listener is attached before startUpload so that the start callback, which
				// creates the notification, is not missed.
				PsoUpload3 obj_upload = new PsoUpload3(this.getApplicationContext(), obj_uploadImages, str_host, str_drivername);
				
				obj_upload.setOnUploadProgressListener(this);
				obj_upload.startUpload();
			} else {
				this.obj_receiver.send(MSG_UPLOAD_FINISHED, new Bundle());
			}
			obj_images4Upload.close();
		} else {
			this.obj_receiver.send(MSG_UPLOAD_FINISHED, new Bundle());
		}
	}
	
	/**
	 * Brings the remote cart in line with the local open cart in stages: create the remote cart if
	 * it has no token, push invoice data, push deleted and modified items, delete remote items
	 * with no local match, then copy prices, validity, payment methods and countries back into the
	 * database. Failures clear flags instead of returning, so one result message is always sent at
	 * the end.
	 */
	protected void syncCart(Intent obj_intent) {
		InvoiceData obj_invoiceData = obj_intent.getParcelableExtra(ARG_INVOICE_DATA);
		
		if (obj_invoiceData != null) {
			// Invoice data passed with the intent is saved locally first, so it is also the data
			// patched to the remote cart below.
			DesignerHelper.setInvoiceData(obj_db, obj_invoiceData);
		}
		
		// Starting values: with no open cart row, none of them changes, and the caller receives
		// MSG_CART_SYNCED with the cart marked not valid.
		boolean is_cartSynced = true;
		boolean is_invoiceDataSynced = true;
		boolean is_cartValid = false;
		boolean is_cartItemsValid = true;
		
		// Runs exactly once; the loop only exists so that break can jump to the result reporting
		// when no cart token could be obtained.
		do {
			String str_cartToken;		
			boolean is_doSyncInvoiceData = false;
			boolean is_remoteDeleteDone = false;
			
			Cursor obj_cartCursor = obj_db.query("pso_cart", new String[] {"CART_TOKEN", "CART_ISMODIFIED"}, "CART_STATUS = '000'", null, null, null, null);
			
			try {
				// Without an open cart there is nothing to sync
				if (obj_cartCursor.moveToFirst()) {
					str_cartToken = obj_cartCursor.getString(0);
					// A cart without a token has never been created remotely: it is POSTed, and a
					// new cart always gets its invoice data pushed too.
					if (TextUtils.isEmpty(str_cartToken)) {
						is_doSyncInvoiceData = true;
						PltResponse obj_response = PsoWebapi.postCart(obj_client, "de", "DE", "", "", "", false);
						if (obj_response.int_statusCode == HttpStatus.SC_CREATED) {
							JSONObject obj_jsonData;
							try {
								obj_jsonData = new JSONObject(obj_response.str_content);
								str_cartToken = obj_jsonData.getString("USERAPICART_UUID");
								DesignerHelper.setCartUUID(obj_db, str_cartToken);
							} catch (JSONException e) {
								is_cartSynced = false;
							}
						} else {
							is_cartSynced = false;
						}
					} else if (obj_cartCursor.getInt(1) > 0) {
						//Sync existing cart
						is_doSyncInvoiceData = true;
					}
					
					// Invoice data is patched only for a new or locally modified cart. When the
					// intent carried none, the saved copy is used and its country code is sent.
					if (is_doSyncInvoiceData && !TextUtils.isEmpty(str_cartToken)) {
						if (obj_invoiceData == null) {
							obj_invoiceData = DesignerHelper.getInvoiceData(obj_db);
						}
						JSONObject obj_jsonData = JsonWrapper.getJson(obj_invoiceData);
						
						
						PltResponse obj_response = PsoWebapi.patchCart(obj_client, str_cartToken,"de", obj_invoiceData.str_countryCode, "", "", obj_jsonData.toString(), false);
						
						if (obj_response.int_statusCode == HttpStatus.SC_OK) {
							is_invoiceDataSynced = true;
						} else {
							is_invoiceDataSynced = false;
						}
					}
					
					// Without a token, the item calls below could not address a cart, so the sync
					// stops here as failed.
					if (TextUtils.isEmpty(str_cartToken)) {
						is_cartSynced = false;
						break;
					}
					
					// All current cart items are visited, newest first. A deleted item without a
					// token was never sent, so it is only removed locally. A deleted item with a
					// token is removed locally only after the remote delete returns 200.
					Cursor obj_itemCursor = obj_db.query("vpso_currentcartitems", null, null, null, null, null, "_id DESC");
					int int_idIdx = obj_itemCursor.getColumnIndexOrThrow("_id");
					int int_tokenIdx = obj_itemCursor.getColumnIndexOrThrow("CARTITEM_TOKEN");
					int int_deletedIdx = obj_itemCursor.getColumnIndexOrThrow("CARTITEM_ISDELETED");
					int int_modifiedIdx = obj_itemCursor.getColumnIndexOrThrow("CARTITEM_ISMODIFIED");
					int int_quantityIdx = obj_itemCursor.getColumnIndexOrThrow("CARTITEM_QUANTITY");
					
					while (obj_itemCursor.moveToNext()) {
						String str_itemToken = obj_itemCursor.getString(int_tokenIdx);
						long int_cartItemId = obj_itemCursor.getLong(int_idIdx);
						
						if (obj_itemCursor.getInt(int_deletedIdx) > 0) {
							if (TextUtils.isEmpty(str_itemToken)) {
								DesignerHelper.deleteCartItem(obj_db, obj_itemCursor.getLong(int_idIdx));
								continue;
							}
							
							PltResponse obj_response = PsoWebapi.deleteCartItem(obj_client, str_cartToken, str_itemToken);
							
							if (obj_response.int_statusCode == HttpStatus.SC_OK) {
								DesignerHelper.deleteCartItem(obj_db, int_cartItemId);
							} else {
								is_cartSynced = false;
							}
						} else if (obj_itemCursor.getInt(int_modifiedIdx) > 0) {
							// Modified items are POSTed when they have no token yet, storing the
							// returned UUID, or PATCHed when they do. Either way, the item is
							// marked synced only on the expected status, 201 or 200.
							Product obj_product = DesignerHelper.getProduct(obj_db, int_cartItemId);
							JSONObject obj_jsonProduct = JsonWrapper.getJSon(obj_product);
							
							int int_quantity = obj_itemCursor.getInt(int_quantityIdx);
							
							if (TextUtils.isEmpty(str_itemToken)) {
								PltResponse obj_response = PsoWebapi.postCartItem(obj_client, str_cartToken, obj_product.str_aliaskey, obj_jsonProduct.toString(), int_quantity);
								
								if (obj_response.int_statusCode == HttpStatus.SC_CREATED) {
									JSONObject obj_jsonData;
									try {
										obj_jsonData = new JSONObject(obj_response.str_content);
										str_itemToken = obj_jsonData.getString("USERAPICARTITEM_UUID");
										DesignerHelper.setCartItemUUID(obj_db, int_cartItemId, str_itemToken);
										DesignerHelper.setCartItemSynced(obj_db, int_cartItemId);
									} catch (JSONException e) {
										is_cartSynced = false;
									}
								} else {
									is_cartSynced = false;
								}
								
							} else {
								PltResponse obj_response = PsoWebapi.patchCartItem(obj_client, str_cartToken, str_itemToken, obj_product.str_aliaskey, obj_jsonProduct.toString(), int_quantity);
								
								if (obj_response.int_statusCode == HttpStatus.SC_OK) {
									DesignerHelper.setCartItemSynced(obj_db, int_cartItemId);
								} else {
									is_cartSynced = false;
								}
							}
						}
					}
					
					// For every remote cart item: when no local cart item has its token, delete it remotely
					
					PltResponse obj_response = PsoWebapi.getCart(obj_client, str_cartToken);
					
					// The remote cleanup runs only if every earlier step succeeded. Otherwise the
					// sync is marked failed, but the fetched cart is still read below when its
					// status is 200.
					if (obj_response.int_statusCode == HttpStatus.SC_OK && is_cartSynced) {
						try {
							JSONObject obj_currentCart = new JSONObject(obj_response.str_content);
							
							JSONArray obj_jsonCartItems = obj_currentCart.getJSONObject("_embedded").getJSONArray("cartitems");
									
							for(int int_index=0;int_index<obj_jsonCartItems.length();int_index++) {
								JSONObject obj_jsonCartItem = obj_jsonCartItems.getJSONObject(int_index);
								
								String str_itemToken = obj_jsonCartItem.getString("USERAPICARTITEM_UUID");
								
								// A remote item counts as orphaned when no local current item
								// carries its UUID; such items are deleted remotely, and a failed
								// delete also marks the items as invalid.
								obj_itemCursor = obj_db.query("vpso_currentcartitems", new String[] {"_id"}, "CARTITEM_TOKEN = ?", new String[] {str_itemToken}, null, null, null);
							
								if (obj_itemCursor == null || obj_itemCursor.getCount() == 0) {
									is_remoteDeleteDone = true;
									// Delete the remote cart item because there is no local cart item with the token
									PltResponse obj_deleteResponse = PsoWebapi.deleteCartItem(obj_client, str_cartToken, str_itemToken);
									if (obj_deleteResponse.int_statusCode != HttpStatus.SC_OK) {
										is_cartSynced = false;
										is_cartItemsValid = false;
									}
								}
							}
							
							// After any remote delete, the cart is fetched again so the price pass
							// below reads the reduced item list.
							if (is_remoteDeleteDone) {
								obj_response = PsoWebapi.getCart(obj_client, str_cartToken);
							}
						} catch (JSONException e) {
							is_cartSynced = false;
						}
					} else {
						is_cartSynced = false;
					}
						
					if (obj_response.int_statusCode == HttpStatus.SC_OK) {
						try {
							JSONObject obj_currentCart = new JSONObject(obj_response.str_content);
							
							JSONObject obj_jsonCartOptions = obj_currentCart.getJSONObject("_embedded").getJSONObject("cartoptions");
							
							JSONArray obj_jsonCartItems = obj_currentCart.getJSONObject("_embedded").getJSONArray("cartitems");
							
							// Items and their price info are matched by array position: item n
							// takes its prices, quantity and stock flag from ITEM entry n. If the
							// info array is shorter, getJSONObject throws and the sync fails.
							JSONArray obj_jsonCartItemsInfo = obj_jsonCartOptions.getJSONObject("Products").getJSONArray("ITEM");
							
							for(int int_index=0;int_index<obj_jsonCartItems.length();int_index++) {
								JSONObject obj_jsonCartItem = obj_jsonCartItems.getJSONObject(int_index);
								JSONObject obj_jsonCartItemInfo = obj_jsonCartItemsInfo.getJSONObject(int_index);
								
								String str_itemToken = obj_jsonCartItem.getString("USERAPICARTITEM_UUID");
								float flt_finalPrice = (float)obj_jsonCartItemInfo.getDouble("FINALPRICE");
								float flt_unitPrice = (float)obj_jsonCartItemInfo.getDouble("UNITPRICE");
								int int_quantity = obj_jsonCartItemInfo.getInt("QUANTITY");
								boolean is_outOfStock = (obj_jsonCartItemInfo.getInt("OUTOFSTOCK") == 1);
								// A single out-of-stock item makes RESULT_CART_ITEMS_VALID false
								// for the whole cart.
								is_cartItemsValid &= !is_outOfStock;

								DesignerHelper.setCartItemDetails(obj_db, str_itemToken, flt_unitPrice, flt_finalPrice, int_quantity, is_outOfStock);
							}
							
							// The cart counts as valid only when VALIDCART is exactly 1.
							is_cartValid = (obj_jsonCartOptions.getInt("VALIDCART") == 1);
							
							DesignerHelper.setCartValid(obj_db, is_cartValid);

							float flt_shippingCharges = (float)obj_jsonCartOptions.getDouble("Shippingcharges");
							float flt_itemPrice = (float)obj_jsonCartOptions.getJSONObject("Products").getDouble("FINALPRODUCTPRICE");
							float flt_finalPrice = (float)obj_jsonCartOptions.getJSONObject("Products").getDouble("FINALPRICE");
							// Arguments go in the order final price, product price, shipping
							// charges; finishOrder later reads them back through getCartPrices.
							DesignerHelper.setCartPrices(obj_db, flt_finalPrice,flt_itemPrice, flt_shippingCharges);
							
							// Stored in seconds since the epoch, which finishOrder multiplies by
							// 1000 for Date.
							long int_expectedDeliveryDate = obj_jsonCartOptions.getJSONObject("Products").getLong("EXPECTED_DELIVERYDATE");
							DesignerHelper.setExpectedDeliveryDate(obj_db, int_expectedDeliveryDate);

							JSONObject obj_jsonAcceptedPayments = obj_jsonCartOptions.getJSONObject("acceptedPaymentMethods");

							// The static list of available types is rebuilt from the server's
							// keys, as is the table inside the transaction. A parse error rolls
							// the table back to its old rows, but the list keeps only the types
							// added before the error.
							PaymentType.obj_availableTypes.clear();
							obj_db.beginTransaction();
							try {
								obj_db.delete("pso_acceptedpaymentmethods", null, null);
								for(Iterator<?> obj_nameIterator = obj_jsonAcceptedPayments.keys();obj_nameIterator.hasNext();) {
									String str_paymentToken = (String) obj_nameIterator.next();
									String str_paymentConfig = obj_jsonAcceptedPayments.getString(str_paymentToken);
									// The surcharge is taken from the trailing "(x,yy €)" of the payment config
									if (str_paymentToken.equals("vor")) {
										PaymentType.obj_availableTypes.add(PaymentType.PrePayment);
										// Example: a config ending in "(2,50 €)" becomes "2.50",
										// which parses to 2.5f. The separator group "(,|.)" uses
										// an unescaped dot, so any single character between the
										// digits is accepted. If the text doesn't end in this
										// pattern, replaceAll returns it unchanged and
										// Float.parseFloat throws NumberFormatException, which
										// ends the sync as failed, like a JSON error.
										float flt_surcharge = Float.parseFloat(str_paymentConfig.replaceAll("^.*\\((\\d+)(,|.)(\\d{2,}) \\€\\)$", "$1.$3"));
										PaymentType.PrePayment.setCosts(flt_surcharge);
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "Vorkasse/Überweisung", flt_surcharge);
									} else if (str_paymentToken.equals("rgk")) {
										PaymentType.obj_availableTypes.add(PaymentType.Klarna);
										// Same surcharge parsing as for prepayment; the parsed
										// cost is stored on the shared payment type and in the
										// table.
										float flt_surcharge = Float.parseFloat(str_paymentConfig.replaceAll("^.*\\((\\d+)(,|.)(\\d{2,}) \\€\\)$", "$1.$3"));
										PaymentType.Klarna.setCosts(flt_surcharge);
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "Rechnung", flt_surcharge);
									} else if (str_paymentToken.equals("sue")) {
										PaymentType.obj_availableTypes.add(PaymentType.SofortUeberweisung);
										float flt_surcharge = Float.parseFloat(str_paymentConfig.replaceAll("^.*\\((\\d+)(,|.)(\\d{2,}) \\€\\)$", "$1.$3"));
										PaymentType.SofortUeberweisung.setCosts(flt_surcharge);
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "Sofotüberweisung", flt_surcharge);
									} else if (str_paymentToken.equals("elv")) {
										PaymentType.obj_availableTypes.add(PaymentType.Debit);
										float flt_surcharge = Float.parseFloat(str_paymentConfig.replaceAll("^.*\\((\\d+)(,|.)(\\d{2,}) \\€\\)$", "$1.$3"));
										PaymentType.Debit.setCosts(flt_surcharge);
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "SEPA-Lastschrift", flt_surcharge);
									} else if (str_paymentToken.equals("ccd")) {
										PaymentType.obj_availableTypes.add(PaymentType.CreditCard);
										float flt_surcharge = Float.parseFloat(str_paymentConfig.replaceAll("^.*\\((\\d+)(,|.)(\\d{2,}) \\€\\)$", "$1.$3"));
										PaymentType.CreditCard.setCosts(flt_surcharge);
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "Kreditkarte", flt_surcharge);
									} else if (str_paymentToken.equals("ppl")) {
										PaymentType.obj_availableTypes.add(PaymentType.PayPal);
										float flt_surcharge = Float.parseFloat(str_paymentConfig.replaceAll("^.*\\((\\d+)(,|.)(\\d{2,}) \\€\\)$", "$1.$3"));
										PaymentType.PayPal.setCosts(flt_surcharge);
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "PayPal", flt_surcharge);
									} else if (str_paymentToken.equals("rg")) {
										PaymentType.obj_availableTypes.add(PaymentType.Invoice);
										// This type's surcharge is fixed at 0 and is not parsed
										// from the config; keys not matched by any branch are
										// skipped.
										float flt_surcharge = 0.0f;
										DesignerHelper.addPaymentType(obj_db, str_paymentToken, "Rechnung PSO", flt_surcharge);
									}
								}
								obj_db.setTransactionSuccessful();
							} finally {
								obj_db.endTransaction();
							}
								
							// Valid countries are replaced in their own transaction; the table is
							// only cleared once the whole map has been written.
							JSONObject obj_jsonValidCountries = obj_jsonCartOptions.getJSONObject("validCountries");
							
							obj_db.beginTransaction();
							try {
								obj_db.delete("pso_validcountries", null, null);
								for(Iterator<?> obj_nameIterator = obj_jsonValidCountries.keys();obj_nameIterator.hasNext();) {
									String str_countryCode = (String) obj_nameIterator.next();
									String str_countryName = obj_jsonValidCountries.getString(str_countryCode);
									DesignerHelper.addValidCountry(obj_db, str_countryCode, str_countryName);
								}
								obj_db.setTransactionSuccessful();
							} finally {
								obj_db.endTransaction();
							}
						} catch (JSONException | NumberFormatException e) {
							is_cartSynced = false;
						}
												
					} else {
						is_cartSynced = false;
					}
					
					
					
				}
			} catch (PltException e) {
				is_cartSynced = false;
				is_invoiceDataSynced = false;
				is_cartValid = false;
				is_cartItemsValid = false;
			}
		
		} while(false);
		// The result copies the request extras, so values such as a request id come back to the
		// caller with the three flags.
		Bundle obj_resultData = new Bundle(obj_intent.getExtras());
		obj_resultData.putBoolean(RESULT_CART_INVOICEDATA_SYNCED, is_invoiceDataSynced);
		obj_resultData.putBoolean(RESULT_CART_VALID, is_cartValid);
		obj_resultData.putBoolean(RESULT_CART_ITEMS_VALID, is_cartItemsValid);
		
		// Only a fully successful sync marks the local cart as synced.
		if (is_cartSynced) {
			DesignerHelper.setCartSynced(obj_db);
			this.obj_receiver.send(MSG_CART_SYNCED, obj_resultData);
		} else {
			this.obj_receiver.send(MSG_CART_SYNC_FAILED, obj_resultData);
		}
	}
	
	/**
	 * Posts the chosen payment for the stored cart token. On a 201 answer with
	 * USERAPIPAYMENT_SUCCESS 1, it reports the invoice number, total, delivery date and, for
	 * PayPal, the approval URL, then finalizes the cart and deletes cart previews and unused
	 * images. Otherwise it forwards the server's message.
	 */
	protected void finishOrder(Intent obj_intent) {
		Bundle obj_resultData = new Bundle(obj_intent.getExtras());
		Payment obj_payment = obj_intent.getParcelableExtra(ARG_PAYMENT_DATA);
		PltResponse obj_response = null;
		int int_maxRetry = 5;
		// Only prepayment marks the order as unpaid when the cart is finalized.
		boolean is_orderPaid = true;
		String str_cartToken = DesignerHelper.getCartUUID(obj_db);
		
		// Allows five attempts (the counter is checked at 5, 4, 3, 2, 1). A client exception
		// leaves the response null and waits 250 ms before the next try; any response, whatever
		// its status, ends the loop.
		while(obj_response == null && int_maxRetry-- > 0) {
			obj_response = null;
			try {
				switch (obj_payment.getType()) {
				case PrePayment:
					is_orderPaid = false;
					obj_response = PsoWebapi.postPayment(obj_client, str_cartToken, (PrePayment) obj_payment);					
					break;
				case Debit:
					obj_response = PsoWebapi.postPayment(obj_client, str_cartToken, (DebitPayment) obj_payment);
					break;
				case CreditCard:
					obj_response = PsoWebapi.postPayment(obj_client, str_cartToken, (CreditCardPayment) obj_payment);
					break;
				case Klarna:
					obj_response = PsoWebapi.postPayment(obj_client, str_cartToken, (KlarnaPayment) obj_payment);
					break;
				case PayPal:
					obj_response = PsoWebapi.postPayment(obj_client, str_cartToken, (PayPalPayment) obj_payment);
					break;
				default:
					obj_response = null;
				}
			} catch (PltException e) {
				try {
					Thread.sleep(250l);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		// Null here means all attempts threw, or the payment type had no matching case.
		if (obj_response == null) {
			obj_receiver.send(MSG_ORDER_FINISH_FAILED, obj_resultData);
		} else {
		
			try {
				JSONObject obj_jsonResponse = new JSONObject(obj_response.str_content);
	
				if (obj_response.int_statusCode == HttpStatus.SC_CREATED && obj_jsonResponse.getInt("USERAPIPAYMENT_SUCCESS") == 1) {
					String str_invoiceNumber = obj_jsonResponse.getString("USERAPIPAYMENT_INVOICENUMBER");
					
					obj_resultData.putString(RESULT_INVOICE_NUMBER, str_invoiceNumber);
					
					float[] aFlt_prices = DesignerHelper.getCartPrices(obj_db);

					// Example: a stored third price of 49.90 plus a 2.50 surcharge gives a
					// reported total of 52.40.
					float flt_totalPrice = aFlt_prices[2] + obj_payment.getType().getCosts();
					obj_resultData.putFloat(RESULT_TOTALPRICE, flt_totalPrice);
					
					long int_expDeliveryDate = DesignerHelper.getExpectedDeliveryDate(obj_db);
					// The date is formatted in the device locale as weekday, day, month name and
					// year.
					Date obj_date = new Date(int_expDeliveryDate * 1000l);
					String str_deliveryDate = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.getDefault()).format(obj_date);
					obj_resultData.putString(RESULT_EXPECTED_DELIVERYDATE, str_deliveryDate);
					
					if (obj_payment.getType() == PaymentType.PayPal) {
						String str_payPalApprovalUrl = obj_jsonResponse.getString("USERAPIPAYMENT_RETURNEXTERN");
						obj_resultData.putString(RESULT_PAYPAL_APPROVAL_URL, str_payPalApprovalUrl);					
					}
					
					Tracker obj_gaTracker = PsoApplication.getGaTracker();
					if (obj_gaTracker != null) {
						// Analytics receive the total, the tax taken from it at a 19 rate, and the
						// payment surcharge plus the second stored price as shipping, then one
						// item hit per cart row.
						float flt_tax = (float)MathUtil.decalcTaxes(flt_totalPrice, 19);
						obj_gaTracker.send(MapBuilder.createTransaction(str_invoiceNumber, "de", (double) flt_totalPrice, (double) flt_tax, (double) (obj_payment.getType().getCosts() + aFlt_prices[1]), "EUR").build());
						Cursor obj_analyticsCartItems = DesignerHelper.getAnalyticsCartData(this.obj_db);
						int int_nameIdx = obj_analyticsCartItems.getColumnIndex("CARTITEM_NAME");
						int int_productIdIdx = obj_analyticsCartItems.getColumnIndex("PRODUCT_ID");
						int int_unitPriceIdx = obj_analyticsCartItems.getColumnIndex("CARTITEM_UNITPRICE");
						int int_quantityIdx = obj_analyticsCartItems.getColumnIndex("CARTITEM_QUANTITY");
						
						while(obj_analyticsCartItems.moveToNext()) {
							String str_title = obj_analyticsCartItems.getString(int_nameIdx);
							String str_aliaskey = obj_analyticsCartItems.getString(int_productIdIdx);
							double dbl_unitPrice = obj_analyticsCartItems.getDouble(int_unitPriceIdx);
							long int_quantity = obj_analyticsCartItems.getLong(int_quantityIdx);
							obj_gaTracker.send(MapBuilder.createItem(str_invoiceNumber, str_title, str_aliaskey, null, dbl_unitPrice, int_quantity, "EUR").build());
						}
					} 
					
					// The cart is finalized before MSG_ORDER_FINISHED is sent; previews and unused
					// images are removed only afterwards.
					DesignerHelper.finalizeCart(obj_db, str_invoiceNumber, is_orderPaid);
					this.obj_receiver.send(MSG_ORDER_FINISHED, obj_resultData);
					for (File obj_preview : FolderUtil.cartPreview(this).listFiles()) {
						obj_preview.delete();
					}
					ImageManager.deleteUnusedImages(getApplicationContext());
				} else {
					// The error text comes from USERAPIPAYMENT_RETURNVALUES. If that is empty, a
					// validation-message response gets a fixed prompt, or else the same field is
					// read from a nested "entitydetail" object.
					String str_response = obj_jsonResponse.optString("USERAPIPAYMENT_RETURNVALUES");
					if (TextUtils.isEmpty(str_response) && obj_jsonResponse.has("validation_messages")) {
						str_response = "Bitte kontrollieren sie ihre Zahlungsdaten!";
					} else if (obj_jsonResponse.optJSONObject("entitydetail") != null && TextUtils.isEmpty(str_response)) {
						obj_jsonResponse = obj_jsonResponse.getJSONObject("entitydetail");
						str_response = obj_jsonResponse.optString("USERAPIPAYMENT_RETURNVALUES");
					}
					
					obj_resultData.putString(RESULT_ERROR_MESSAGE, str_response);
					obj_receiver.send(MSG_ORDER_FINISH_FAILED, obj_resultData);
				}
			} catch(JSONException e) {
				obj_receiver.send(MSG_ORDER_FINISH_FAILED, obj_resultData);					
			}
			
		}
	}
	
	@Override
	protected void onHandleIntent(Intent obj_intent) {
		String str_action = obj_intent.getAction();
		
		
		// The receiver is removed from the intent so the result bundles, which copy the extras, do
		// not carry it back.
		this.obj_receiver = obj_intent.getParcelableExtra(ARG_RESULT_RECEIVER);
		obj_intent.removeExtra(ARG_RESULT_RECEIVER);
		
		if(ACTION_UPLOAD_IMAGE.equals(str_action)) {
			this.uploadImages(obj_intent);
		} else if (ACTION_SYNC_CART.equals(str_action)) {
			this.syncCart(obj_intent);
		} else if (ACTION_FINISH_ORDER.equals(str_action)) {
			this.finishOrder(obj_intent);
		} else if (ACTION_RETRIEVE_INVOICENUMBER.equals(str_action)) {
			this.retrieveInvoiceNumber(obj_intent);
		}
	}

	/**
	 * Called when the upload begins: it clears the fault flag and opens the progress notification
	 * that the later callbacks update.
	 */
	@Override
	public void onUploadStart() {
		this.is_uploadFault = false;
		this.obj_uploadNotification = new UploadNotification(this, 1, new Intent(this, CartInvoicedataActivity.class));
		this.obj_uploadNotification.progress(0);
		this.obj_receiver.send(MSG_UPLOAD_START, new Bundle());
	}

	/**
	 * Forwards the percentage to both the notification and the receiver under
	 * RESULT_UPLOAD_PROGRESS.
	 */
	@Override
	public void onUploadProgress(int int_percent) {
		Bundle obj_response = new Bundle();
		obj_response.putInt(RESULT_UPLOAD_PROGRESS, int_percent);
		this.obj_uploadNotification.progress(int_percent);
		this.obj_receiver.send(MSG_UPLOAD_PROGRESS, obj_response);
	}

	/**
	 * Stores each uploaded image's alias key and driver name against its local URI; the file path
	 * is not used.
	 */
	@Override
	public void onImageFinished(Uri obj_imageUri, String str_filePath,
			String str_aliaskey, String str_drivername) {
		DesignerHelper.setImageData(this.obj_db, obj_imageUri, str_aliaskey, str_drivername);
	}

	/**
	 * A fault switches the notification to the error text and is reported at once; the upload's
	 * finish callback still follows.
	 */
	@Override
	public void onUploadFault() {
		this.is_uploadFault = true;
		this.obj_uploadNotification.fault("Ein Bild konnte nicht hochgeladen werden.");
		this.obj_receiver.send(MSG_UPLOAD_FAULT, new Bundle());
	}

	/**
	 * MSG_UPLOAD_FINISHED is sent whether or not a fault occurred; only the success notification
	 * depends on the fault flag.
	 */
	@Override
	public void onUploadFinish() {
		if (!this.is_uploadFault) {
			this.obj_uploadNotification.success();
		}
		this.obj_receiver.send(MSG_UPLOAD_FINISHED, new Bundle());
	}
}
