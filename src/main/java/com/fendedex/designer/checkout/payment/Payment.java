/*
 * Common contract for payment kinds: validation, a type, and parcelability.
 */
package com.fendedex.designer.checkout.payment;

import android.os.Parcelable;

public interface Payment extends Parcelable {
    public boolean isValid();
    public PaymentType getType();
}
