/*
 * Holds direct debit account details, validates them by length only, and parcels the three strings
 * in IBAN, owner, BIC order, which createFromParcel reads back in the same order.
 */
package com.fendedex.designer.checkout.payment;

import android.os.Parcel;

public class DebitPayment implements Payment {

    /**
     * The type is fixed for this class, so getType needs no parceled state.
     */
    final PaymentType type = PaymentType.Debit;
    public String str_iban = "";
    public String str_accountOwner = "";
    public String str_bic = "";

    public String getIban() {
        return str_iban;
    }

    public String getAccountOwner() {
        return str_accountOwner;
    }

    public String getBic() {
        return str_bic;
    }

    @Override
    public boolean isValid() {
        // After trimming, the IBAN must be 11 to 34 characters, the owner non-blank and the BIC 8
        // to 11 characters. For example, a 22-character IBAN with an 8-character BIC passes.
        boolean valid = true;
        valid &= (str_iban != null && str_iban.trim().length() < 35 && str_iban.trim().length() > 10);
        valid &= (str_accountOwner != null && str_accountOwner.trim().length() > 0);
        valid &= (str_bic != null && str_bic.trim().length() < 12 && str_bic.trim().length() > 7);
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
        dest.writeString(this.str_iban);
        dest.writeString(this.str_accountOwner);
        dest.writeString(this.str_bic);
    }

    public static final Creator<DebitPayment> CREATOR
            = new Creator<DebitPayment>() {
        public DebitPayment createFromParcel(Parcel in) {
            DebitPayment p = new DebitPayment();
            p.str_iban = in.readString();
            p.str_accountOwner = in.readString();
            p.str_bic = in.readString();
            return p;
        }

        public DebitPayment[] newArray(int size) {
            return new DebitPayment[size];
        }
    };
}
