/*
 * Lists the payment kinds, each with a short acronym code, a mutable cost and an int code. valueOf
 * and toType convert between kinds and codes 0 to 6, and obj_availableTypes is a static set that
 * starts empty and is shared across the process.
 */
package com.fendedex.designer.checkout.payment;

import java.util.EnumSet;

public enum PaymentType {

    CreditCard("ccd"), Debit("elv"), Invoice("rg"),
    Klarna("rgk"), PayPal("ppl"), PrePayment("vor"),
    SofortUeberweisung("sue");

    public static EnumSet<PaymentType> obj_availableTypes = EnumSet.noneOf(PaymentType.class);

    protected final String acronym;
    /**
     * Enum constants are single shared instances, so setCosts changes the cost seen everywhere in
     * the process.
     */
    protected float paymentCosts = 0.f;

    private PaymentType(String id) {
        acronym = id;
    }

    public void setCosts(float costs) {
        paymentCosts = costs;
    }

    public float getCosts() {
        return paymentCosts;
    }

    public String getAcronym() {
        return acronym;
    }

    public int valueOf() {
        int out = 0;

        switch (this) {
            case CreditCard: out = 0; break;
            case Debit: out = 1; break;
            case Invoice: out = 2; break;
            case Klarna: out = 3; break;
            case PayPal: out = 4; break;
            case PrePayment: out = 5; break;
            case SofortUeberweisung: out = 6; break;
        }
        return out;
    }

    public static PaymentType toType(int id) {
        // Unlisted ids fall through to this default, so 5 and any out-of-range value such as -1 or
        // 7 give PrePayment.
        PaymentType out = PrePayment;

        switch (id) {
            case 0: out = CreditCard; break;
            case 1: out = Debit; break;
            case 2: out = Invoice; break;
            case 3: out = Klarna; break;
            case 4: out = PayPal; break;
            case 6: out = SofortUeberweisung; break;
        }
        return out;
    }
}
