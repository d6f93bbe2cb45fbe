/*
 * Holds a phone number and birthday for a Klarna payment, validates both as plain text, and
 * parcels them in phone-then-birthday order.
 */
package com.fendedex.designer.checkout.payment;

import android.os.Parcel;

public class KlarnaPayment implements Payment {

    final PaymentType type = PaymentType.Klarna;
    public String str_phoneNumber = "";
    public String str_birthday = "";

    /**
     * Returns the same phone field under a mobile-number name, since there is no separate mobile
     * field.
     */
    public String getMobileNumber() {
        return str_phoneNumber;
    }

    public String getBirthday() {
        return str_birthday;
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        // The trimmed phone needs at least four characters, so "123" fails and "1234" passes. The
        // birthday only needs to be non-blank, and no date format is enforced.
        valid &= (str_phoneNumber != null && str_phoneNumber.trim().length() > 3);
        valid &= (str_birthday != null && str_birthday.trim().length() > 0);
        return valid;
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
        dest.writeString(this.str_phoneNumber);
        dest.writeString(this.str_birthday);
    }

    public static final Creator<KlarnaPayment> CREATOR
            = new Creator<KlarnaPayment>() {
        public KlarnaPayment createFromParcel(Parcel in) {
            KlarnaPayment p = new KlarnaPayment();
            p.str_phoneNumber = in.readString();
            p.str_birthday = in.readString();
            return p;
        }

        public KlarnaPayment[] newArray(int size) {
            return new KlarnaPayment[size];
        }
    };
}
