/*
 * Reads one product description from an Android XML resource parser in a single pass and then
 * answers questions about that product: texts, size, price, print area, forced text colour,
 * discounts and selectable features. The constructor walks start and end tags in document order.
 * Container tags (discountTable, featureList, feature) must open before their entries, and each
 * option element attaches to whichever feature is open at that point. ProductFeature holds the
 * options of one feature and the index of its single default option, while FeatureOption is one
 * selectable value with a non-negative extra charge. createNewProduct turns those defaults into a
 * Product, which calcOrigUnitPrice and getDiscount then price.
 */
package com.fendedex.designer.components;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Pair;

import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ProductPattern {

    /**
     * Parser the pattern was read from; the constructor advances it to the end of the document, so
     * it is left fully consumed.
     */
    XmlResourceParser productXml;

	protected String intro, // Introduction text of this Product
                name,       // The Product Name (ex. Hoodie, T-Shirt, Mug)
				aliaskey,   // The Aliaskey to identify this Product (match Aliaskey in Database!)
                lmiv;

	/**
	 * hasFeatures becomes true as soon as any option element is parsed, and hasExtraChargeFeatures
	 * once any option has a charge above zero; overprinted is true only when its element text is
	 * exactly 1.
	 */
	protected boolean hasFeatures = false,
					  hasExtraChargeFeatures = false,
                      overprinted;

	/**
	 * Stays opaque white when the XML has no forceTextColor element; parsed values get full alpha
	 * added.
	 */
	protected int 	  forceTextColor = Color.WHITE, // Force Textcolor to this one, default is white.
		              width,  // Image Width
                      height; // Image Height

    /**
     * Each value stays 0 when its element is absent, since the parser only assigns it on a
     * matching start tag.
     */
    protected float    price, // Unit price without any extra charge features
                       printAreaX, printAreaY, printAreaLength; // Print area values from the product XML

    protected String   description   = null, // Simple Description String that describes this Product in one Text (like intro).
                       info          = null; // Additional info text for this Product
    /**
     * Created on the first detail element, so it stays null, not empty, for a product without
     * details.
     */
    protected LinkedList<String>
                       detailsList = null; // All Details of this Product

    /**
     * Null until a featureList element opens; a second featureList makes the constructor throw.
     */
    protected ArrayList<ProductFeature> featureList = null;

    /**
     * Null makes getDiscount fall back to fixed quantity steps; entries keep XML order and need
     * not be sorted.
     */
    protected LinkedList<Pair<Integer, Float>>
                       discountTable;      // Quantity and Value Pairs, Quantity: for what count, Value: discount in percentage (0.05 => 5%)

	/**
     * Loads a ProductPattern based on the given XML-File
     *
     * @param productXml XML-File stream to read from.
     * @throws java.io.IOException, XmlPullParserException, IllegalStateException
     */
	public ProductPattern(XmlResourceParser productXml) throws IOException, XmlPullParserException {
        // Fails before any reading, so a missing resource gives a clear message rather than a
        // failure inside the loop.
        if(productXml == null) throw new NullPointerException("obj_productXml must not be Null.");

        this.productXml = productXml;

        // Feature that options are attached to; set at each feature start tag and cleared at its
        // end tag, so an option outside a feature throws.
        ProductFeature actFeat = null;

        Pair<Integer, Float> actDiscount;

        // Each pass looks at the current event and ends with next(); text elements call next()
        // once more themselves to reach their TEXT event, so the trailing next() then moves past
        // that text.
        while(productXml.getEventType() != XmlResourceParser.END_DOCUMENT) {

            // Null for events other than tags, but it is only compared after the event type has
            // been checked.
            String elementName = productXml.getName();

            // START ELEMENTS
            if(productXml.getEventType() == XmlResourceParser.START_TAG) {

                // Look for this elements
                if (elementName.equals("name")) { // Product name
                    productXml.next();
                    this.name = productXml.getText();
                }
                else if (elementName.equals("aliaskey")) {       // Product aliaskey
                    productXml.next();
                    this.aliaskey = productXml.getText();
                }
                else if (elementName.equals("intro")) {          // Product intro / description
                    productXml.next();
                    this.intro = productXml.getText();
                }
				else if (elementName.equals("description")) {    // (Alternative) Product intro / description
                    productXml.next();
                    // Tabs and line breaks from the XML indentation are removed while spaces stay,
                    // so wrapped text joins into one line.
                    this.description = productXml.getText().replaceAll("[\\t\\n\\r]","");
                }
                else if (elementName.equals("info")) {           // Product info
                    productXml.next();
                    this.info = productXml.getText().replaceAll("[\\t\\n\\r]","");
                }
                else if (elementName.equals("lmiv")) {
                    productXml.next();
                    this.lmiv = productXml.getText().replaceAll("[\\t\\n\\r]","");
                }
                else if (elementName.equals("detail")) {          // Product details

                    // Created lazily so each detail element appends in document order.
                    if(this.detailsList == null) {
                        this.detailsList = new LinkedList<String>();
                    }
                    productXml.next();
                    this.detailsList.add(productXml.getText().replaceAll("[\\t\\n\\r]",""));
                }
                else if (elementName.equals("width")) {
                    productXml.next();
                    // Non-numeric text throws NumberFormatException, which leaves the constructor
                    // unhandled and reaches its caller.
                    this.width = Integer.parseInt(productXml.getText());
                }
                else if (elementName.equals("height")) {
                    productXml.next();
                    this.height = Integer.parseInt(productXml.getText());
                }
                else if (elementName.equals("forceTextColor")) {
                    productXml.next();

                    // Convert String to Integer ForceTextColorId
                    // Example: 123456 (Decimal) --- FFFFAA (Hex)
                    String forceTextColorTemp = productXml.getText();

                    // Digits only are read as decimal and anything else as hex, so 0000FF gives
                    // 255 and then 0xFF0000FF after the alpha step; a hex value made only of
                    // digits, such as 123456, is therefore read as decimal 123456.
                    if(forceTextColorTemp.matches("\\d+"))                  // If INT value...
                        this.forceTextColor = Integer.parseInt(forceTextColorTemp);
                    else                                                    // ...else try to be HEX format (but without alpha channel...)
						this.forceTextColor = Integer.parseInt(forceTextColorTemp,16);

                    // Set Alpha channel always to maximum (255 / 0xFF) 
					this.forceTextColor = this.forceTextColor | 0xFF000000;
                }
                else if (elementName.equals("overprinted")) {  // Product overprinted
                    productXml.next();

                    // Any text other than exactly 1, including true, leaves overprinted false.
                    this.overprinted = productXml.getText().equals("1");
                }
                else if (elementName.equals("price")) {  // Product price
                    productXml.next();

                    this.price = Float.parseFloat(productXml.getText());
                }
                else if (elementName.equals("printAreaX")) {  // Product printAreaX
                    productXml.next();

                    this.printAreaX = Float.parseFloat(productXml.getText());
                }
                else if (elementName.equals("printAreaY")) {  // Product printAreaY
                    productXml.next();

                    this.printAreaY = Float.parseFloat(productXml.getText());
                }
                else if (elementName.equals("printAreaLength")) {  // Product printAreaLength
                    productXml.next();

                    this.printAreaLength = Float.parseFloat(productXml.getText());
                }
                else if(elementName.equals("discountTable")) {  // discount table
                    // Only one discount table per product is allowed, and discount entries must
                    // come after it opens.
                    if(discountTable != null)
                        throw new IllegalStateException("DiscountTable has already been set.");
                    this.discountTable = new LinkedList<>();
                }
                else if(elementName.equals("discount")) {       // discount table point
                    if(discountTable == null)
                        throw new IllegalStateException("No DiscountTable indicated.");

                    // Missing quantity or value attributes default to 0; an entry with quantity 0
                    // is never chosen by getDiscount.
                    actDiscount = new Pair<Integer,Float>(
                            productXml.getAttributeIntValue(null, "quantity", 0),
                            productXml.getAttributeFloatValue(null, "value", 0));

                    this.discountTable.add(actDiscount);
                }
                else if (elementName.equals("featureList")) {
                    // Only one feature list per product is allowed, and feature entries must come
                    // after it opens.
                    if(featureList != null)
                        throw new IllegalStateException("FeatureList has already been set.");
                    this.featureList = new ArrayList<ProductFeature>();
                }
                else if(elementName.equals("feature")) {   // featuresList-point
                    if(featureList == null)
                        throw new IllegalStateException("No FeatureList indicated.");

                    // ProductFeature rejects a missing or empty name or label with
                    // IllegalArgumentException.
                    actFeat = new ProductFeature(productXml.getAttributeValue(null, "name"),  // Name
                                                productXml.getAttributeValue(null, "label")); // Label

                    this.featureList.add(actFeat);
                } else if(elementName.equals("option")) {   // feature option-point

                    if(actFeat == null)
                        throw new IllegalStateException("No Feature indicated.");

                    // Set per option rather than per feature, so a feature without options does
                    // not count.
                    this.hasFeatures = true;

                    float extraCharge = productXml.getAttributeFloatValue(null, "extraCharge", 0);
                    // The OR-assignment keeps the flag true once any option has a positive charge.
                    this.hasExtraChargeFeatures |= extraCharge > 0;

                    ProductPattern.FeatureOption actOption = new ProductPattern.FeatureOption(actFeat,  // Feature
                            productXml.getAttributeValue(null, "value"),                                // Value
                            productXml.getAttributeValue(null, "label"),                                // Label
                            extraCharge);                                                               // EXTRA CHARGE!

                    // selected="true" marks the default; a second selected option in the same
                    // feature throws IllegalStateException.
                    actFeat.addOption(actOption, productXml.getAttributeBooleanValue(null, "selected", false));
                }
            }
            // END ELEMENTS
			else if(productXml.getEventType() == XmlResourceParser.END_TAG) {

                // Look for this elements
				if(elementName.equals("featureList")) { // featureList-point
                    // Because hasFeatures is set by any option, this only checks that at least one
                    // option appeared before the list closed.
                    if(!this.hasFeatures)
                        throw new IllegalStateException("FeatureList indicated, but no Feature set.");
				}
                else if(elementName.equals("feature")) {   // feature-point
                    // Clearing the open feature makes any option placed after it, outside a
                    // feature, fail.
                    actFeat = null;
                }
                else if(elementName.equals("option")) {   // option-point
                    // ... Don't need this case
                }
            }

			// Hop to next Element
            productXml.next();
        }
	}

    public String getIntro() {

        return this.intro;
    }

    public String getAliaskey() {
        return this.aliaskey;
    }

    public String getName() {
        return this.name;
    }

    public float getPrice() {
        return this.price;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isOverprinted() {
        return this.overprinted;
    }

    public boolean hasFeatures() {
		return this.hasFeatures;
	}

    public boolean hasExtraChargeFeatures() {
        return this.hasExtraChargeFeatures;
    }

    public List<ProductFeature> getFeatures() {
        // Returns null, not an empty list, when no option was parsed; otherwise a read-only view
        // of the parsed features.
        return hasFeatures ? Collections.unmodifiableList(this.featureList) : null;
    }

    public com.fendedex.designer.valueObjectsNew.Product createNewProduct() {
        // The new product starts with every feature set to its default option.
        com.fendedex.designer.valueObjectsNew.Product newProd = new com.fendedex.designer.valueObjectsNew.Product(this.aliaskey);

        if(this.featureList != null)
            for(ProductFeature actFeat : this.featureList) {
                // Each feature needs a selected option here, otherwise getDefaultOption throws.
                FeatureOption actDefValue = actFeat.getDefaultOption();

                FeatureMeta addFeat = new FeatureMeta();
                addFeat.str_name  = actFeat.str_name;
                addFeat.str_value = actDefValue.str_value;
                addFeat.flt_extraCharge = actDefValue.flt_extraCharge;

                newProd.setFeature(addFeat);
            }

        return newProd;
    }

    // Calculate default/original unit price for this Product Pattern
    public float calcOrigUnitPrice(com.fendedex.designer.valueObjectsNew.Product product) {
        // Rejects a product built from another pattern, whose features would not match this price.
        if(!product.str_aliaskey.equals(this.aliaskey))
            throw new IllegalArgumentException("Can't calc price for a different Product.");

        float origPrice = this.price;

        // Adds the extra charge stored in each of the product's feature entries, e.g. price 12.50
        // with charges 2.00 and 1.50 gives 16.00; no discount is applied here.
        for(com.fendedex.designer.valueObjectsNew.FeatureMeta actMeta : product.obj_features.values())
            origPrice += actMeta.flt_extraCharge;

        return origPrice;
    }

    public String getLmiv() {
        return lmiv;
    }

    // Get a Discount value by a customized QUANTITY
    // Quantity is the amount of bought the same product (usually Images).
    public float getDiscount(int qty) {
        // 0 means no discount and is returned when no step is reached.
        float result = 0;

        if(discountTable == null) { // Old Default Way:
            // Without a table, 5 to 9 items give 5%, 10 to 19 give 10% and 20 or more give 15%, so
            // qty 12 yields 0.10.
            if(qty >= 20)
                result = 0.15f;
            else if(qty >= 10)
                result = 0.10f;
            else if(qty >= 5)
                result = 0.05f;
        }
        else {
            // Search for the highest Point that does not exceed the gotten quantity
            int bestPoint = 0;

            // Picks the entry with the largest quantity not above qty, whatever the list order:
            // with entries (10, 0.1) and (5, 0.05), qty 7 gives 0.05 and qty 3 stays 0. For equal
            // quantities the first entry wins, since the check needs a strictly larger quantity.
            for(Pair<Integer,Float> actDis : discountTable) {

                if(actDis.first <= qty && actDis.first > bestPoint) { // Check if quantity fit
                    bestPoint = actDis.first;
                    result = actDis.second;
                }
            }
        }

        return result;
    }

    public float getPrintAreaX() {
        return printAreaX;
    }

    public float getPrintAreaY() {
        return printAreaY;
    }

    public float getPrintAreaLength() {
        return printAreaLength;
    }

    // Returns the Overwriting Text Color for this Product, always with maximum opacity.
    public int forceTextColor() {
        return this.forceTextColor;
    }

    public String getDescription() {
        return this.description;
    }
    public String getInfo() {
        return this.info;
    }

    public LinkedList<String> getDetailsList() {
        return this.detailsList;
    }

    public static class ProductFeature {

        public final String str_name, str_label;
        /**
         * Options in the order they were added; the default index points into this list.
         */
        protected ArrayList<ProductPattern.FeatureOption> optionList = new ArrayList<ProductPattern.FeatureOption>();

        /**
         * -1 means no option was added as default.
         */
        protected int defaultOptionIndex = -1;

        public ProductFeature(String str_name, String str_label) {

            if(str_name == null || str_name.length() == 0)
                throw new IllegalArgumentException("Name is not Valid");
            if(str_label == null || str_label.length() == 0)
                throw new IllegalArgumentException("Label is not Valid");

            this.str_name  = str_name;
            this.str_label = str_label;
        }

        public void addOption(ProductPattern.FeatureOption option, boolean isDefault) {

            if(option == null)
                throw new IllegalArgumentException("Option may not be NULL.");

            if(isDefault) {
                if(this.defaultOptionIndex > -1)
                    throw new IllegalStateException("Default has already been selected for Feature " + this.str_name);

                // The index is taken before adding, so it equals the new option's position.
                this.defaultOptionIndex = optionList.size();
            }

            optionList.add(option);
        }

        public int getDefaultOptionIndex() {
            return this.defaultOptionIndex;
        }

        /**
         * Throws when no default exists, since the index is then -1.
         */
        public FeatureOption getDefaultOption() {
            return optionList.get(this.defaultOptionIndex);
        }

        /**
         * Returns the list itself, so changes by the caller alter this feature's options.
         */
        public ArrayList<ProductPattern.FeatureOption> getFeatureOptions() {
            return optionList;
        }

        /**
         * Linear search by value that returns the first match or null; a null value never matches
         * because equals is called on the stored value.
         */
        public FeatureOption getFeatureOption(String value) {

            Iterator<FeatureOption> iterator = optionList.iterator();
            while(iterator.hasNext()) {
                FeatureOption actFeatOpt = iterator.next();
                if(actFeatOpt.str_value.equals(value))
                    return actFeatOpt;
            }

            return null;
        }

        /**
         * Same matching as getFeatureOption but gives the position, or -1, comparable with
         * getDefaultOptionIndex.
         */
        public int indexOf(String act_value) {

            for(int i = 0; i < optionList.size(); i++)
                if(optionList.get(i).str_value.equals(act_value))
                    return i;

            return -1;
        }
    }

    public static class FeatureOption {

        public final String str_value, str_label;
        public final float flt_extraCharge;

        /**
         * The constructor does not check this reference; the parser passes the feature that is
         * open at the time.
         */
        public final ProductFeature obj_feature;

        public FeatureOption(ProductFeature obj_feature, String str_value, String str_label, float flt_extraCharge) {

            if(str_value == null || str_value.length() == 0)
                throw new IllegalArgumentException("Value is not Valid");
            if(str_label == null || str_label.length() == 0)
                throw new IllegalArgumentException("Label is not Valid");
            // Zero is allowed and means no surcharge; negative charges are rejected.
            if(flt_extraCharge < 0)
                throw new IllegalArgumentException("ExtraCharge is not Valid");

            this.str_value = str_value;
            this.str_label = str_label;
            this.flt_extraCharge = flt_extraCharge;

            this.obj_feature = obj_feature;
        }

        /**
         * Hash and equality use only the value, so options with the same value in different
         * features are equal.
         */
        @Override
        public int hashCode() {
            return this.str_value.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ProductPattern.FeatureOption) ? str_value.equals(((ProductPattern.FeatureOption)o).str_value) : false;
        }

        @Override
        public String toString() {
            // German formatting uses a decimal comma, so label XL with charge 2.5 shows as XL
            // (+2,50 €); a charge of 0 shows the label alone.
            return this.flt_extraCharge > 0 ? this.str_label + String.format(Locale.GERMANY," (+%.2f €)", this.flt_extraCharge) : this.str_label;
        }
    }

}
