package com.fendedex.designer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.checkout.payment.Payment;
import com.fendedex.designer.checkout.payment.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The Helper Class for the PsoService
 * 
 */
public class PsoServiceHelper extends ResultReceiver {

	/**
	 * Single shared instance; every request and result goes through it, so the pending list,
	 * undelivered results and upload flags are process-wide.
	 */
	private static PsoServiceHelper obj_instance = null;
	protected Context obj_context;
	protected OnResponseListener obj_responseListener;
	protected OnUploadProgressListener obj_uploadListener;
	protected Payment obj_payment;
	protected ArrayList<String> lst_pendingRequests = new ArrayList<String>();
	protected int int_uploadProgress = 100;
	protected boolean is_uploadFinished = true;
	protected boolean is_uploadSuccessful = false;

	protected HashMap<String, Pair<Integer, Bundle>> obj_undeliveredResults = new HashMap<String, Pair<Integer, Bundle>>();

	/**
	 * The first call stores the application context. Later non-null calls replace it with the
	 * application context of c, and a null c keeps the previous one.
	 */
	public static PsoServiceHelper getInstance(Context c) {
		if (obj_instance == null) {
			obj_instance = new PsoServiceHelper(c.getApplicationContext());
		} else if (c != null) {
			obj_instance.obj_context = c.getApplicationContext();
		}
		return obj_instance;
	}

	protected PsoServiceHelper(Context context) {
		// Handler() binds to the looper of the thread that first creates the instance, and
		// onReceiveResult runs on that thread.
		super(new Handler());
		obj_context = context;
	}

	public interface OnResponseListener {
		public boolean onFault(String str_requestId, Object arg);

		public boolean onSuccess(String str_requestId, Object arg);

		public boolean onError(String str_requestId, Object arg);
	}

	/**
	 * Sets the listener that receives the request results. A new listener
	 * replaces the previous one. Results that no listener accepted are kept
	 * and can be delivered again with redeliverResult.
	 */
	public void setOnResponseListener(OnResponseListener obj_remoteResultListener) {
		obj_responseListener = obj_remoteResultListener;
	}

	/**
	 * Sets the response listener to null.
	 */
	public void removeOnResponseListener() {
		obj_responseListener = null;
	}

	public void setPayment(Payment obj_payment) {
		// Null clears the payment and PayPal is taken without validation. Any other type is stored
		// only if isValid(); otherwise the call is ignored and the old payment stays.
		if (obj_payment == null || obj_payment.getType() == PaymentType.PayPal
				|| obj_payment.isValid()) {
			this.obj_payment = obj_payment;
		}
	}

	public Payment getPayment() {
		return this.obj_payment;
	}

	/**
	 * Starts the request to finish the order. Need to register the
	 * OnResponseListener to receive the result.
	 */
	public String finishOrder(Payment obj_payment) {
		if (obj_payment == null) {
			throw new IllegalArgumentException("obj_payment must not be null!");
		}
		Intent obj_serviceIntent = new Intent(obj_context, PsoService.class);
		obj_serviceIntent.setAction("com.fendedex.designer.service.PsoService.ACTION_FINISH_ORDER");
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_RESULT_RECEIVER", this);
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_PAYMENT_DATA", obj_payment);
		String str_requestId = UUID.randomUUID().toString();
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_REQUEST_ID", str_requestId);
		// The id is registered before the service starts, so isRequestFinished reports false until
		// a result for it arrives.
		lst_pendingRequests.add(str_requestId);
		obj_context.startService(obj_serviceIntent);
		return str_requestId;
	}

	/**
	 * Simple method to use SyncCart without invoicedata
	 */
	public String syncCart() {
		return syncCart(null);
	}

	/**
	 * Starts the request to sync the cart. Need to register the
	 * OnResponseListener to receive the result.
	 */
	public String syncCart(InvoiceData obj_invoiceData) {
		Intent obj_serviceIntent = new Intent(obj_context, PsoService.class);
		obj_serviceIntent.setAction("com.fendedex.designer.service.PsoService.ACTION_SYNC_CART");
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_RESULT_RECEIVER", this);
		// May be null, as passed by syncCart().
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_INVOICE_DATA", obj_invoiceData);
		String str_requestId = UUID.randomUUID().toString();
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_REQUEST_ID", str_requestId);
		lst_pendingRequests.add(str_requestId);
		obj_context.startService(obj_serviceIntent);
		return str_requestId;
	}

	/**
	 * Starts the request to retrieve the current invoice number from the
	 * server.
	 * 
	 */
	public String retrieveInvoiceNumber() {
		Intent obj_serviceIntent = new Intent(obj_context, PsoService.class);
		obj_serviceIntent.setAction("com.fendedex.designer.service.PsoService.ACTION_RETRIEVE_INVOICENUMBER");
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_RESULT_RECEIVER", this);

		String str_requestId = UUID.randomUUID().toString();
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_REQUEST_ID", str_requestId);
		lst_pendingRequests.add(str_requestId);
		obj_context.startService(obj_serviceIntent);
		return str_requestId;
	}

	/**
	 * Simple helper method to see if a request has finished.
	 */
	public boolean isRequestFinished(String str_requestUUID) {
		// Also true for ids never issued. Uploads register no id at all.
		return !lst_pendingRequests.contains(str_requestUUID);
	}

	public void redeliverResult(String str_requestId) {
		// Removed before sending: a result is redelivered at most once unless a listener rejects
		// it again, in which case onReceiveResult stores it anew.
		Pair<Integer, Bundle> obj_result = obj_undeliveredResults.remove(str_requestId);
		if (obj_result != null) {
			this.send(obj_result.first, obj_result.second);
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		String str_requestId = resultData.getString("com.fendedex.designer.service.PsoService.ARG_REQUEST_ID");
		try {
			boolean is_delivered = false;

			// get results and inform all registered receivers
			switch (resultCode) {
			// No break: after the receiver key is stripped and the stored payment cleared, this
			// result goes on to onSuccess like the two codes below. The request id stays for a redelivery.
			case PsoService.MSG_ORDER_FINISHED:
				resultData.remove("com.fendedex.designer.service.PsoService.ARG_RESULT_RECEIVER");
				this.obj_payment = null;
			case PsoService.MSG_CART_SYNCED:
			case PsoService.MSG_INVOICENUMBER_RETRIEVED:
				if (obj_responseListener != null) {
					is_delivered = obj_responseListener.onSuccess(str_requestId, resultData);
				}
				break;
			case PsoService.MSG_CART_SYNC_FAILED:
			case PsoService.MSG_RETRIEVE_INVOICENUMBER_FAILED:
				if (obj_responseListener != null) {
					is_delivered = obj_responseListener.onFault(str_requestId, resultData);
				}
				break;
			case PsoService.MSG_ORDER_FINISH_FAILED:
				if (obj_responseListener != null) {
					// The listener gets a String here, not the Bundle; without a message it gets a
					// fault with a null argument.
					String str_errorMessage = resultData.getString("com.fendedex.designer.service.PsoService.RESULT_ERROR_MESSAGE");
					if (!TextUtils.isEmpty(str_errorMessage)) {
						is_delivered = obj_responseListener.onError(str_requestId, str_errorMessage);
					} else { // without a message it is passed on as a fault
						is_delivered = obj_responseListener.onFault(str_requestId, null);
					}
				}
				break;
			case PsoService.MSG_UPLOAD_START:
				Log.v("upload", "start");
				if (obj_uploadListener != null) {
					obj_uploadListener.onUploadStart();
				}
				is_delivered = true;
				break;
			case PsoService.MSG_UPLOAD_PROGRESS:
				// Keeps the previous value if the key is absent; it starts at 100.
				int_uploadProgress = resultData.getInt("com.fendedex.designer.service.PsoService.RESULT_UPLOAD_PROGRESS",
						int_uploadProgress);
				Log.v("upload", int_uploadProgress + "%");
				if (obj_uploadListener != null) {
					obj_uploadListener.onUploadProgress(int_uploadProgress);
				}
				is_delivered = true;
				break;
			case PsoService.MSG_UPLOAD_FINISHED:
				Log.v("upload", "finish");
				is_uploadFinished = true;
				if (obj_uploadListener != null) {
					obj_uploadListener.onUploadFinish();
				}
				is_delivered = true;
				break;
			case PsoService.MSG_UPLOAD_FAULT:
				Log.v("upload", "fault");
				// A fault only clears the success flag; isUploadFinished stays false until
				// MSG_UPLOAD_FINISHED arrives.
				is_uploadSuccessful = false;
				if (obj_uploadListener != null) {
					obj_uploadListener.onUploadFault();
				}
				is_delivered = true;
				break;
			}
			// Reached when no listener is set, the listener returned false, or the code is
			// unknown. A later result with the same id replaces the stored one.
			if (!is_delivered) {
				// keep the result until it is redelivered
				obj_undeliveredResults.put(str_requestId, Pair.create(resultCode, resultData));
			}
		} finally {
			// Runs even if a listener throws, so the request never stays pending.
			lst_pendingRequests.remove(str_requestId);
		}
	}

	public void uploadImages() {
		// Flags are reset before starting: not finished, and successful until a fault code
		// arrives.
		is_uploadFinished = false;
		is_uploadSuccessful = true;
		Intent obj_serviceIntent = new Intent(obj_context, PsoService.class);
		obj_serviceIntent.setAction("com.fendedex.designer.service.PsoService.ACTION_UPLOAD_IMAGE");
		obj_serviceIntent.putExtra("com.fendedex.designer.service.PsoService.ARG_RESULT_RECEIVER", this);
		obj_context.startService(obj_serviceIntent);
	}

	/**
	 * Upload progress listener
	 */
	public interface OnUploadProgressListener {
		public void onUploadProgress(int progress);

		public void onUploadStart();

		public void onUploadFinish();

		public void onUploadFault();
	}

	public void setOnUploadProgressListener(OnUploadProgressListener listener) {
		// Null is ignored; use removeOnUploadProgressListener to clear.
		if (listener != null) {
			obj_uploadListener = listener;
		}
	}

	/**
	 * Sets the upload listener to null.
	 */
	public void removeOnUploadProgressListener() {
		obj_uploadListener = null;
	}

	public int getUploadProgress() {
		return int_uploadProgress;
	}

	public boolean isUploadFinished() {
		return is_uploadFinished;
	}

	public boolean isUploadSuccessful() {
		return is_uploadSuccessful;
	}

}
