/*
 * Represents prepayment, which needs no details: isValid always returns true, nothing is written
 * to or read from a parcel, and getType reports PaymentType.PrePayment.
 */
package com.fendedex.designer.checkout.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class PrePayment implements Payment {

    final PaymentType type = PaymentType.PrePayment;

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public PaymentType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // nothing to write
    }

    public static final Parcelable.Creator<PrePayment> CREATOR
            = new Parcelable.Creator<PrePayment>() {
        // The parcel holds no fields for this type, so a fresh instance is returned without
        // reading.
        public PrePayment createFromParcel(Parcel in) {
            return new PrePayment();
        }

        public PrePayment[] newArray(int size) {
            return new PrePayment[size];
        }
    };
}
