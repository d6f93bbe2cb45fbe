/*
 * Turns a designed product (its print areas, layers and features) and checkout payment and invoice
 * data into org.json objects. A cart item holds the product JSON as a string; the product holds
 * print area and feature arrays; each print area sends its layers to per-type builders. Image,
 * text and template builders start from the shared layer builder's output and add keys to its
 * "@attributes" object. All methods are static and keep no state, and each builder except the
 * payment dispatcher catches any exception and returns null instead of throwing.
 */
package com.fendedex.designer.service;

import android.view.Gravity;

import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.checkout.payment.CreditCardPayment;
import com.fendedex.designer.checkout.payment.DebitPayment;
import com.fendedex.designer.checkout.payment.KlarnaPayment;
import com.fendedex.designer.checkout.payment.PayPalPayment;
import com.fendedex.designer.checkout.payment.Payment;
import com.fendedex.designer.checkout.payment.PrePayment;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.ImageMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWrapper {

    // Const to store CreateBy
    public static final String str_createdBy = "android";
    // Const to store RenderEngine Version
    public static final String str_renderengine = "3.0";


    /**
     * Builds the cart item JSON of a product.
     *
     * @param product product to serialize
     * @param cartItemAmount quantity of the product
     * @return cart item JSON, or null on failure
     */
    public static JSONObject getJSon(Product product, int cartItemAmount) {
        JSONObject jsonCartItem;
        try {
            jsonCartItem = new JSONObject();
            jsonCartItem.put("AMOUNT", cartItemAmount);
                jsonCartItem.put("PRODUCTID", product.str_aliaskey);

            // The full product JSON is stored as its string form, not as a nested object. If the
            // product builder returns null, toString throws, and the catch turns the whole cart
            // item into null.
            jsonCartItem.put("FEATUREJSON", getJSon(product).toString());

        } catch (Exception e) {
            jsonCartItem = null;
        }

        return jsonCartItem;
    }


    /**
     * Builds the feature JSON of a product with its print areas and features.
     *
     * @param product product to serialize
     * @return product JSON, or null on failure
     */
    public static JSONObject getJSon(Product product) {
        JSONObject jsonProduct;
        try {

            jsonProduct = new JSONObject();
            // The attributes object is filled first but added last, so it always ends up beside
            // the "printarea" and "feature" arrays whatever order the keys are written in.
            JSONObject attributes = new JSONObject();        // save aliaskey

            attributes.put("renderengine", str_renderengine);
            attributes.put("createdby", str_createdBy);

            attributes.put("aliaskey", product.str_aliaskey);

            //Store PrintAreaMeta Json
            JSONArray printAreaMetaJson = new JSONArray();
            // Print areas and features follow the iteration order of the product's maps, and only
            // their values are written, not their keys.
            for (PrintAreaMeta printAreaMeta : product.obj_printAreas.values()) {
                printAreaMetaJson.put(getJson(printAreaMeta));
            }
            jsonProduct.put("printarea", printAreaMetaJson);

            //Store FeatureMeta Json
            JSONArray printFeatureJson = new JSONArray();
            for (FeatureMeta featureMeta : product.obj_features.values()) {
                printFeatureJson.put(getJson(featureMeta));
            }
            jsonProduct.put("feature", printFeatureJson);

            jsonProduct.put("@attributes", attributes);
        } catch (Exception e) {
            jsonProduct = null;
        }
        return jsonProduct;
    }

    public static JSONObject getJson(PrintAreaMeta printAreaMeta) {
        JSONObject result;
        try {
            result = new JSONObject();
            JSONObject attributes = new JSONObject();
            // RGB as six hex digits, alpha dropped
            String hex = Integer.toHexString(printAreaMeta.int_bgColor & 0xFFFFFF | 0x1000000);
            hex = "0x" + hex.substring(1);
            attributes.put("bgcolor", hex);
            attributes.put("height", printAreaMeta.int_height);
            attributes.put("width", printAreaMeta.int_width);
            attributes.put("name", printAreaMeta.str_name);


            // Parsing text and image values
            JSONArray images = new JSONArray();
            JSONArray textes = new JSONArray();
            // Image, template and customer image layers all go into the "image" array and text
            // layers into "textlabel". A layer of any other type matches no case and is left out
            // of the output.
            for (LayerMeta layerMeta : printAreaMeta) {
                switch (layerMeta.getType()) {

                    case Image:
                        // Each cast picks the matching overload at compile time, so every layer
                        // type gets its own extra attributes on top of the shared layer keys.
                        ImageMeta imageMeta = (ImageMeta) layerMeta;
                        images.put(getJson(imageMeta));
                        break;
                    case Text:
                        TextMeta textMeta = (TextMeta) layerMeta;
                        textes.put(getJson(textMeta));
                        break;
                    case Scene7Template:
                        Scene7TemplateMeta scene7Meta = (Scene7TemplateMeta) layerMeta;
                        images.put(getJson(scene7Meta));
                        break;
                    case CustomerImage:
                        CustomerImageMeta customerImageMeta = (CustomerImageMeta) layerMeta;
                        images.put(getJson(customerImageMeta));
                        break;
                }
            }
            result.put("image", images);
            result.put("textlabel", textes);
            result.put("@attributes", attributes);

            // Parsing definitions
            JSONObject defs = new JSONObject();
            // "defs" is always written, even when there are no definitions, so an empty map yields
            // "defs": {}.
            result.put("defs", defs);
            Map<String, String> vars = printAreaMeta.getDefinitionMap();
            if (vars.size() > 0) {
                // Each definition becomes {"@attributes": {"name": key, "value": value}} in a
                // "param" array. The array is only created when the map has entries.
                JSONArray params = new JSONArray();
                defs.put("param", params);
                for (String key : vars.keySet()) {
                    JSONObject param = new JSONObject();
                    JSONObject paramAttributes = new JSONObject();
                    param.put("@attributes", paramAttributes);
                    paramAttributes.put("name", key);
                    paramAttributes.put("value", vars.get(key));
                    params.put(param);
                }
            }

        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(Scene7TemplateMeta image) {
        JSONObject result;
        try {
            // The cast makes this call use the ImageMeta overload; without it, the call would
            // resolve to this same method and recurse.
            result = getJson((ImageMeta) image);
            JSONObject scene7 = new JSONObject();
            result.put("scene7", scene7);
            JSONObject attributes = new JSONObject();
            scene7.put("@attributes", attributes);
            // The template alias key goes under scene7/@attributes/type, alongside the plain image
            // attributes already present on result.
            attributes.put("type", image.str_templateAliaskey);

            Map<String, String> vars = image.getTemplateVarMap();
            // Template variables use the same name/value param layout as print area definitions,
            // but they sit inside the "scene7" object, and "param" is left out when the map is
            // empty.
            if (vars.size() > 0) {
                JSONArray params = new JSONArray();
                scene7.put("param", params);
                for (String key : vars.keySet()) {
                    JSONObject param = new JSONObject();
                    JSONObject paramAttributes = new JSONObject();
                    param.put("@attributes", paramAttributes);
                    paramAttributes.put("name", key);
                    paramAttributes.put("value", vars.get(key));
                    params.put(param);
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(CustomerImageMeta image) {
        JSONObject result;
        try {
            result = getJson((ImageMeta) image);
            // The attributes object built by the image and layer builders is fetched and extended
            // in place. If the image builder returned null, getJSONObject throws and this method
            // returns null too.
            JSONObject attributes = result.getJSONObject("@attributes");
            // Only the last path segment of the customer image URI is sent as "filename", not the
            // full URI.
            attributes.put("filename", image.obj_uri.getLastPathSegment());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(ImageMeta image) {
        JSONObject result;
        try {
            result = getJson((LayerMeta) image);
            JSONObject attributes = result.getJSONObject("@attributes");
            attributes.put("aliaskey", image.str_aliaskey);
            // "drivername" is omitted for both null and empty names, so the key only appears when
            // it has content.
            if (image.str_drivername != null && image.str_drivername.length() > 0)
                attributes.put("drivername", image.str_drivername);

            // The source crop is all-or-nothing: if any of the four values is null, none of them
            // is written, and "sourceRotation" is then dropped too even when set.
            if (image.flt_sourceX != null && image.flt_sourceY != null && image.flt_sourceWidth != null && image.flt_sourceHeight != null) {
                attributes.put("sourceX", image.flt_sourceX);
                attributes.put("sourceY", image.flt_sourceY);
                attributes.put("sourceWidth", image.flt_sourceWidth);
                attributes.put("sourceHeight", image.flt_sourceHeight);

                if (image.int_sourceRotation != null)
                    attributes.put("sourceRotation", image.int_sourceRotation);
            }


        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(LayerMeta layerMeta) {
        JSONObject result;
        try {
            result = new JSONObject();
            JSONObject attributes = new JSONObject();

            // Position and size are written only when all four values are present. "rotation"
            // depends on that same check, so a rotation with incomplete geometry is dropped.
            if (layerMeta.int_x != null && layerMeta.int_y != null && layerMeta.int_width != null && layerMeta.int_height != null) {
                attributes.put("x", layerMeta.int_x);
                attributes.put("y", layerMeta.int_y);
                attributes.put("width", layerMeta.int_width);
                attributes.put("height", layerMeta.int_height);
                if (layerMeta.int_rotation != null)
                    attributes.put("rotation", layerMeta.int_rotation);
            }

            // "zIndex" is the one attribute written for every layer, whether or not it has
            // geometry.
            attributes.put("zIndex", layerMeta.zIndex());
            result.put("@attributes", attributes);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    public static JSONObject getJson(TextMeta textMeta) {
        JSONObject result;
        try {
            result = getJson((LayerMeta) textMeta);
            // The text content goes in "@cdata" on the layer object itself, not among the
            // attributes.
            result.put("@cdata", textMeta.str_text);

            JSONObject attributes = result.getJSONObject("@attributes");
            // Font metrics, size, gutter and family are copied as they stand, with no unit
            // conversion.
            attributes.put("ascent", textMeta.int_ascent);
            attributes.put("descent", textMeta.int_descent);
            attributes.put("leading", textMeta.int_leading);
            attributes.put("size", textMeta.int_fontSize);
            attributes.put("gutter", textMeta.int_gutter);
            attributes.put("font", textMeta.str_fontFamily);

            // RGB as six hex digits, alpha dropped
            String hex = Integer.toHexString(textMeta.int_color & 0xFFFFFF | 0x1000000);
            hex = "0x" + hex.substring(1);
            attributes.put("color", hex);

            // The outline colour uses the same six-digit hex encoding as the text colour, so any
            // alpha channel is lost.
            hex = Integer.toHexString(textMeta.int_outlineColor & 0xFFFFFF | 0x1000000);
            hex = "0x" + hex.substring(1);
            attributes.put("outlinecolor", hex);

            // The booleans are sent as 1 or 0, not as JSON true or false.
            attributes.put("italic", textMeta.is_italic ? 1 : 0);
            attributes.put("bold", textMeta.is_bold ? 1 : 0);
            // horizontal gravity: 1 = center, 5 = right
            if ((textMeta.int_align & 0xF) == Gravity.CENTER_HORIZONTAL) {
                attributes.put("align", "center");
            } else if ((textMeta.int_align & 0xF) == Gravity.RIGHT) {
                attributes.put("align", "right");
            } else {
                attributes.put("align", "left");
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    public static JSONObject getJson(FeatureMeta feature) {
        JSONObject result;
        try {
            result = new JSONObject();
            JSONObject attributes = new JSONObject();
            // Name and value are lower-cased with the device's default locale, so the output can
            // differ by device language.
            attributes.put("name", feature.str_name.toLowerCase(Locale.getDefault()));
            attributes.put("value", feature.str_value.toLowerCase(Locale.getDefault()));
            // A zero or negative charge leaves out "extracharge". A positive one is formatted with
            // Locale.US to two decimals with a dot, e.g. 2.5 → "2.50".
            if (feature.flt_extraCharge > 0) {
                attributes.put("extracharge", String.format(Locale.US, "%.2f", feature.flt_extraCharge));
            }

            result.put("@attributes", attributes);

        } catch (Exception e) {
            result = null;
        }

        return result;
    }


    public static JSONObject getJson(PrePayment payment) {
        JSONObject result;
        try {
            result = new JSONObject();
            // Prepayment and PayPal carry only a TYPE code and no payment details.
            result.put("TYPE", "vor");
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(PayPalPayment payment) {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("TYPE", "ppl");
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(DebitPayment payment) {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("TYPE", "elv");
            // The debit details are read through getters and written as they stand, with no
            // formatting or checks here.
            result.put("PAYMENTINFO_elviban",       payment.getIban());
            result.put("PAYMENTINFO_elvbic",        payment.getBic());
            result.put("PAYMENTINFO_elvholder",     payment.getAccountOwner());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static JSONObject getJson(CreditCardPayment payment) {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("TYPE", "ccd");
            result.put("PAYMENTINFO_ccdnumber",     payment.getCardNumber());
            result.put("PAYMENTINFO_ccdexpdate",    payment.getExpirationDate());
            result.put("PAYMENTINFO_ccdcvv",        payment.getCardCvv());
            // The card type is sent as a character code: 'V' becomes 86 for Visa and 'E' becomes
            // 69 for MasterCard. Any other card type matches no case and leaves out
            // PAYMENTINFO_ccdtype.
            switch (payment.getCardType()) {
                case VisaCard:
                    result.put("PAYMENTINFO_ccdtype",       (int) 'V');
                    break;
                case MasterCard:
                    result.put("PAYMENTINFO_ccdtype",       (int) 'E');
                    break;
            }
            result.put("PAYMENTINFO_ccdholder",     payment.getCardOwner());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    public static JSONObject getJson(KlarnaPayment payment) {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("TYPE", "rgk");
            // The mobile number and birthday are passed through unchanged from the payment
            // getters.
            result.put("PAYMENTINFO_mobilenumber",      payment.getMobileNumber());
            result.put("PAYMENTINFO_dateofbirth",       payment.getBirthday());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    /**
     * This method dispatches on getType() rather than on the runtime class. Each cast then picks
     * the matching typed builder, and a type with no case returns the initial null. Unlike the
     * builders, it has no catch of its own.
     */
    public static JSONObject getJson(Payment payment) {
        JSONObject result = null;

        switch (payment.getType()) {
            case PrePayment:
                result = getJson((PrePayment) payment);
                break;

            case PayPal:
                result = getJson((PayPalPayment) payment);
                break;

            case Debit:
                result = getJson((DebitPayment) payment);
                break;

            case CreditCard:
                result = getJson((CreditCardPayment) payment);
                break;


            case Klarna:
                result = getJson((KlarnaPayment) payment);
                break;
        }

        return result;
    }


    public static JSONObject getJson(InvoiceData invoiceData) {
        JSONObject jsonInvoiceData;
        try {
            jsonInvoiceData = new JSONObject();

            // Billing fields are always written under ORDER_INV* keys, whatever values the getters
            // return.
            jsonInvoiceData.put("ORDER_INVSALUTATION", invoiceData.getSalutation());
            jsonInvoiceData.put("ORDER_INVFIRSTNAME", invoiceData.getFirstName());
            jsonInvoiceData.put("ORDER_INVLASTNAME", invoiceData.getLastName());
            jsonInvoiceData.put("ORDER_INVSTREET", invoiceData.getStreet());
            jsonInvoiceData.put("ORDER_INVCITY", invoiceData.getCity());
            jsonInvoiceData.put("ORDER_INVCOUNTRY", invoiceData.getCountryCode());
            jsonInvoiceData.put("ORDER_INVZIP", invoiceData.getZip());
            jsonInvoiceData.put("ORDER_INVEMAIL", invoiceData.getMail());
            jsonInvoiceData.put("ORDER_INVPHONE", invoiceData.getTelephone());
            jsonInvoiceData.put("ORDER_INVFAX", invoiceData.getTelefax());
            jsonInvoiceData.put("ORDER_INVCOMPANY", invoiceData.getCompany());
            jsonInvoiceData.put("ORDER_INVADDRESSADDITION", invoiceData.getAddressAddition());
            // The newsletter flag sits among the billing keys and is written even when there is no
            // separate shipping address.
            jsonInvoiceData.put("SUBSCRIBENL", invoiceData.getSuscribeNewsLetter());

            // Shipping keys are only added when a separate ship address exists. Otherwise no
            // ORDER_SHIP* key appears, and the ship address has no email, phone or fax fields in
            // the output.
            if (invoiceData.hasShipAddress()) {
                jsonInvoiceData.put("ORDER_SHIPSALUTATION", invoiceData.getShipAddress().getSalutation());
                jsonInvoiceData.put("ORDER_SHIPFIRSTNAME", invoiceData.getShipAddress().getFirstName());
                jsonInvoiceData.put("ORDER_SHIPLASTNAME", invoiceData.getShipAddress().getLastName());
                jsonInvoiceData.put("ORDER_SHIPSTREET", invoiceData.getShipAddress().getStreet());
                jsonInvoiceData.put("ORDER_SHIPCITY", invoiceData.getShipAddress().getCity());
                jsonInvoiceData.put("ORDER_SHIPCOUNTRY", invoiceData.getShipAddress().getCountryCode());
                jsonInvoiceData.put("ORDER_SHIPZIP", invoiceData.getShipAddress().getZip());
                jsonInvoiceData.put("ORDER_SHIPCOMPANY", invoiceData.getShipAddress().getCompany());
                jsonInvoiceData.put("ORDER_SHIPADDRESSADDITION", invoiceData.getShipAddress().getAddressAddition());
            }

        } catch (Exception e) {
            jsonInvoiceData = null;
        }

        return jsonInvoiceData;
    }
}
