/*
 * Marks a PayPal payment that carries no data: it is always valid, writes nothing to a parcel, and
 * its creator returns a new empty instance.
 */
package com.fendedex.designer.checkout.payment;

import android.os.Parcel;

public class PayPalPayment implements Payment {

    final PaymentType type = PaymentType.PayPal;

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

    }

    public static final Creator<PayPalPayment> CREATOR
            = new Creator<PayPalPayment>() {
        // Nothing was written, so nothing is read back from the parcel.
        public PayPalPayment createFromParcel(Parcel in) {
            return new PayPalPayment();
        }

        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
