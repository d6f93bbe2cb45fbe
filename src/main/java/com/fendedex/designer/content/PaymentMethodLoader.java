/*
 * Reads every row of the accepted-payment-methods table and maps each row's id code to a
 * PaymentType, collecting those types in an EnumSet. Each matched row's surcharge is stored on the
 * enum constant itself through setCosts, so the loader updates shared state as well as returning a
 * set. Nothing is cached, and each start queries again.
 */
package com.fendedex.designer.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.checkout.payment.PaymentType;
import com.fendedex.designer.database.designer.OpenHelper;

import java.util.EnumSet;

public class PaymentMethodLoader extends AsyncTaskLoader<EnumSet<PaymentType>> {
	public PaymentMethodLoader(final Context obj_context) {
		super(obj_context);
	}

	@Override
	public EnumSet<PaymentType> loadInBackground() {
		final SQLiteDatabase obj_db = OpenHelper.getInstance(getContext());
		final EnumSet<PaymentType> obj_result = EnumSet.noneOf(PaymentType.class);
		// A distinct query over all columns only merges rows that are identical. If two rows share
		// an id with different surcharges, both are read and the later row's setCosts wins.
		final Cursor obj_paymentTypes = obj_db.query(true, "pso_acceptedpaymentmethods", null, null, null, null, null, null, null);
		final int int_idIdx = obj_paymentTypes.getColumnIndex("_id");
		final int int_surchargeIdx = obj_paymentTypes.getColumnIndex("APM_SURCHARGE");
		// Id codes other than the five listed are skipped without error, so an empty or unmatched
		// table yields an empty set.
		while (obj_paymentTypes.moveToNext()) {
			final String str_paymentType = obj_paymentTypes.getString(int_idIdx);
			if (str_paymentType.equals("vor")) {
				obj_result.add(PaymentType.PrePayment);
				// The cost lives on the enum constant, so it stays visible to all PaymentType
				// users even after this loader's result is discarded.
				PaymentType.PrePayment.setCosts(obj_paymentTypes.getFloat(int_surchargeIdx));
			}
			else if (str_paymentType.equals("ppl")) {
				obj_result.add(PaymentType.PayPal);
				PaymentType.PayPal.setCosts(obj_paymentTypes.getFloat(int_surchargeIdx));
			}
			else if (str_paymentType.equals("rgk")) {
				obj_result.add(PaymentType.Klarna);
				PaymentType.Klarna.setCosts(obj_paymentTypes.getFloat(int_surchargeIdx));
			}
			else if (str_paymentType.equals("ccd")) {
				obj_result.add(PaymentType.CreditCard);
				PaymentType.CreditCard.setCosts(obj_paymentTypes.getFloat(int_surchargeIdx));
			}
			else if (str_paymentType.equals("elv")) {
				obj_result.add(PaymentType.Debit);
				PaymentType.Debit.setCosts(obj_paymentTypes.getFloat(int_surchargeIdx));
			}
		}
		obj_paymentTypes.close();
		return obj_result;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}
}
