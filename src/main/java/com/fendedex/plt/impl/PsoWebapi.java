/*
 * Drives the cart and checkout calls on a PltClient. These cover creating or patching a cart,
 * adding, reading, changing and removing cart items, and attaching or reading payments. Write
 * calls gather their fields into a HashMap of string keys and values that is passed to post or
 * patch, while reads and deletes use only the path. Calls other than postCart address the cart by
 * a caller-supplied alias in the path. Payments all go to the cart's payment path, and the payment
 * method is chosen by a TYPE code fixed per payment class.
 */
package com.fendedex.plt.impl;

import com.fendedex.designer.checkout.payment.CreditCardPayment;
import com.fendedex.designer.checkout.payment.DebitPayment;
import com.fendedex.designer.checkout.payment.KlarnaPayment;
import com.fendedex.designer.checkout.payment.PayPalPayment;
import com.fendedex.designer.checkout.payment.PrePayment;
import com.fendedex.plt.client.PltClient;
import com.fendedex.plt.client.PltResponse;

import java.util.HashMap;

public final class PsoWebapi {

    /**
     * Creates a cart. The express flag is sent as "1" for true and "0" for false, and the other
     * values pass through as given, null included, since HashMap allows null values.
     */
    public static PltResponse postCart(PltClient plt,
                                       String str_context,
                                       String str_deliveryCountryAlias,
                                       String str_affiliateDef,
                                       String str_bonusCodes,
                                       String str_shippingDataJson,
                                       boolean boo_fastDelivery) {

        HashMap<String, String> data = new HashMap<>();
        data.put("CONTEXT", str_context);
        data.put("COUNTRY", str_deliveryCountryAlias);
        data.put("AFLDEF", str_affiliateDef);
        data.put("BONUS_CODE", str_bonusCodes);
        data.put("SHIPPINGDATAJSON", str_shippingDataJson);
        data.put("EXPRESSSHIPPING", boo_fastDelivery ? "1" : "0");

        return plt.post("/cart", data);
    }

    /**
     * Sends the same six fields as postCart, but through patch on the existing cart's path, so
     * both methods need the same change if a field is added.
     */
    public static PltResponse patchCart(PltClient plt,
                                        String str_cartAlias,
                                        String str_context,
                                        String str_deliveryCountryAlias,
                                        String str_affiliateDef,
                                        String str_bonusCodes,
                                        String str_shippingDataJson,
                                        boolean boo_fastDelivery) {

        HashMap<String, String> data = new HashMap<>();
        data.put("CONTEXT", str_context);
        data.put("COUNTRY", str_deliveryCountryAlias);
        data.put("AFLDEF", str_affiliateDef);
        data.put("BONUS_CODE", str_bonusCodes);
        data.put("SHIPPINGDATAJSON", str_shippingDataJson);
        data.put("EXPRESSSHIPPING", boo_fastDelivery ? "1" : "0");

        return plt.patch("/cart/" + str_cartAlias, data);
    }

    public static PltResponse getCart(PltClient plt, String str_cartAlias) {
        return plt.get("/cart/" + str_cartAlias);
    }

    public static PltResponse postCartItem(PltClient plt,
                                           String str_cartAlias,
                                           String str_productAlias,
                                           String str_featuresJson,
                                           int int_amount) {
        // AMOUNT is the decimal text of int_amount, e.g. 3 becomes "3"; zero and negative values
        // are sent the same way.
        HashMap<String, String> data = new HashMap<>();
        data.put("PRODUCTID", str_productAlias);
        data.put("FEATUREJSON", str_featuresJson);
        data.put("AMOUNT", Integer.toString(int_amount));

        return plt.post("/cart/" + str_cartAlias + "/cartitem", data);
    }

    /**
     * Replaces an item's product, features and amount on the cart item path, using the same field
     * names as postCartItem.
     */
    public static PltResponse patchCartItem(PltClient plt,
                                            String str_cartAlias,
                                            String str_itemAlias,
                                            String str_productAlias,
                                            String str_featuresJson,
                                            int int_amount) {

        HashMap<String, String> data = new HashMap<>();
        data.put("PRODUCTID", str_productAlias);
        data.put("FEATUREJSON", str_featuresJson);
        data.put("AMOUNT", Integer.toString(int_amount));

        return plt.patch("/cart/" + str_cartAlias + "/cartitem/" + str_itemAlias, data);
    }

    /**
     * Without an item alias this targets the cart's item collection; the three-argument overload
     * reads a single item.
     */
    public static PltResponse getCartItem(PltClient plt, String str_cartAlias) {
        return plt.get("/cart/" + str_cartAlias + "/cartitem");
    }

    public static PltResponse getCartItem(PltClient plt, String str_cartAlias, String str_cartItemAlias) {
        return plt.get("/cart/" + str_cartAlias + "/cartitem/" + str_cartItemAlias);
    }

    public static PltResponse deleteCartItem(PltClient plt, String str_cartAlias, String str_cartItemAlias) {
        return plt.delete("/cart/" + str_cartAlias + "/cartitem/" + str_cartItemAlias);
    }

    /**
     * The postPayment overloads are picked at compile time from the static type of pay; this one
     * sends only the TYPE entry.
     */
    public static PltResponse postPayment(PltClient plt, String str_cartAlias, PrePayment pay) {
        HashMap<String, String> data = new HashMap<>();
        data.put("TYPE", "vor");
        return plt.post("/cart/" + str_cartAlias + "/payment", data);
    }

    /**
     * Direct debit sends the IBAN, BIC and account holder taken from pay, each under a
     * PAYMENTINFO_ prefixed key.
     */
    public static PltResponse postPayment(PltClient plt, String str_cartAlias, DebitPayment pay) {
        HashMap<String, String> data = new HashMap<>();
        data.put("TYPE", "elv");
        data.put("PAYMENTINFO_elviban", pay.getIban());
        data.put("PAYMENTINFO_elvbic", pay.getBic());
        data.put("PAYMENTINFO_elvholder", pay.getAccountOwner());
        return plt.post("/cart/" + str_cartAlias + "/payment", data);
    }

    public static PltResponse postPayment(PltClient plt, String str_cartAlias, CreditCardPayment pay) {
        HashMap<String, String> data = new HashMap<>();
        data.put("TYPE", "ccd");
        data.put("PAYMENTINFO_ccdnumber", pay.getCardNumber());
        data.put("PAYMENTINFO_ccdexpdate", pay.getExpirationDate());
        data.put("PAYMENTINFO_ccdcvv", pay.getCardCvv());
        // Only MasterCard and VisaCard add a ccdtype entry, "E" and "V"; any other card type
        // leaves that key out of the request.
        switch (pay.getCardType()) {
            case MasterCard: data.put("PAYMENTINFO_ccdtype", "E"); break;
            case VisaCard: data.put("PAYMENTINFO_ccdtype", "V"); break;
        }
        data.put("PAYMENTINFO_ccdholder", pay.getCardOwner());

        return plt.post("/cart/" + str_cartAlias + "/payment", data);
    }

    /**
     * The mobile number and birthday are sent as returned by pay, without reformatting.
     */
    public static PltResponse postPayment(PltClient plt, String str_cartAlias, KlarnaPayment pay) {
        HashMap<String, String> data = new HashMap<>();
        data.put("TYPE", "rgk");
        data.put("PAYMENTINFO_mobilenumber", pay.getMobileNumber());
        data.put("PAYMENTINFO_dateofbirth",pay.getBirthday());
        return plt.post("/cart/" + str_cartAlias + "/payment", data);
    }


    public static PltResponse getPayment(PltClient plt, String str_cartAlias, String str_paymentAlias) {
        return plt.get("/cart/" + str_cartAlias + "/payment/" + str_paymentAlias);
    }

    /**
     * Requests the cart's payments with paging=0, whereas the overload above fetches one payment
     * by its alias.
     */
    public static PltResponse getPayment(PltClient plt, String str_cartAlias) {
        return plt.get("/cart/" + str_cartAlias + "/payment?paging=0");
    }

    /**
     * As with prepayment, only the TYPE entry is sent.
     */
    public static PltResponse postPayment(PltClient plt, String str_cartAlias, PayPalPayment pay) {
        HashMap<String, String> data = new HashMap<>();
        data.put("TYPE", "ppl");
        return plt.post("/cart/" + str_cartAlias + "/payment", data);
    }
}
