/*
 * Holds credit card payment details, validates them and parcels them, and reports
 * PaymentType.CreditCard as its type. The card type is written as its numeric code and mapped back
 * on read. validExpiration compares a month and a two-digit year against the current date.
 */
package com.fendedex.designer.checkout.payment;

import android.os.Parcel;

import java.util.Calendar;
import java.util.Locale;

public class CreditCardPayment implements Payment {
    /**
     * Each card type carries a numeric code that serves as its parcel form, and toString gives
     * display text.
     */
    public enum CardType {
        MasterCard(0), VisaCard(1);

        private int value;

        CardType(int value) {
            this.value = value;
        }

        public int valueOf() {
            return this.value;
        }

        @Override
        public String toString() {
            String out ="";
            switch (this) {
                case MasterCard:
                    out = "Mastercard/Eurocard";
                    break;
                case VisaCard:
                    out = "Visa";
                    break;
            }
            return out;
        }
    }

    final PaymentType type = PaymentType.CreditCard;
    public CardType obj_cardType;
    public String str_cardNumber = "";
    public String str_cardOwner = "";
    public String str_cardCvv = "";
    public int int_expirationMonth;
    public int int_expirationYear;

    /**
     * Expects a two-digit year, which is compared with the current year modulo 100, and a month
     * from 1 to 12. If the current year ends in 30 and the current month is 6, then 6/30 and 12/31
     * pass while 5/30 and 12/29 fail.
     */
    public static boolean validExpiration(final int month, final int year) {
        boolean valid = true;
        // The current date comes from a calendar using the default time zone with German locale
        // rules.
        Calendar d = Calendar.getInstance(Locale.GERMANY);
        final int ys = d.get(Calendar.YEAR);
        // Calendar months are zero-based, expiration months start at 1
        final int ms = d.get(Calendar.MONTH) + 1;

        valid &= (year >= ys % 100);
        valid &= !(year == ys % 100 && month < ms);
        return valid;
    }

    public CardType getCardType() {
        return obj_cardType;
    }

    public String getCardNumber() {
        return str_cardNumber;
    }

    public String getCardOwner() {
        return str_cardOwner;
    }

    public String getCardCvv() {
        return str_cardCvv;
    }

    /**
     * Pads only the month: month 3 with year 27 gives "03/27" and month 11 gives "11/27", while
     * the year is printed as stored.
     */
    public String getExpirationDate() {
        return (int_expirationMonth < 10) ?
                "0" + Integer.toString(int_expirationMonth) + "/" + Integer.toString(int_expirationYear) :
                Integer.toString(int_expirationMonth) + "/" + Integer.toString(int_expirationYear);
    }

    public int getExpirationMonth() {
        return int_expirationMonth;
    }

    public int getExpirationYear() {
        return int_expirationYear;
    }

    @Override
    public boolean isValid() {
        // Requires an expiration not in the past, a non-blank owner and a card number made only of
        // digits, so numbers containing spaces or dashes fail.
        boolean valid = true;
        valid &= validExpiration(int_expirationMonth, int_expirationYear);
        valid &= (str_cardOwner != null && str_cardOwner.trim().length() > 0);
        valid &= (str_cardNumber != null && str_cardNumber.matches("\\d+"));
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
        // obj_cardType has no default, so it must be set before parceling or this line throws
        // NullPointerException.
        dest.writeInt(this.obj_cardType.valueOf());
        dest.writeString(this.str_cardNumber);
        dest.writeString(this.str_cardOwner);
        dest.writeString(this.str_cardCvv);
        dest.writeInt(this.int_expirationMonth);
        dest.writeInt(this.int_expirationYear);
    }

    public static final Creator<CreditCardPayment> CREATOR
            = new Creator<CreditCardPayment>() {
        public CreditCardPayment createFromParcel(Parcel in) {
            CreditCardPayment p = new CreditCardPayment();
            // Code 1 gives Visa. Any other value, including 0 and unknown codes, falls back to
            // MasterCard.
            switch (in.readInt()) {
                case 1:
                    p.obj_cardType = CardType.VisaCard;
                    break;
                default:
                    p.obj_cardType = CardType.MasterCard;
                    break;
            }
            p.str_cardNumber = in.readString();
            p.str_cardOwner = in.readString();
            p.str_cardCvv = in.readString();
            p.int_expirationMonth = in.readInt();
            p.int_expirationYear = in.readInt();
            return p;
        }

        public CreditCardPayment[] newArray(int size) {
            return new CreditCardPayment[size];
        }
    };
}
