/*
 * Moves data stored in serialized files by older app versions into the designer database: invoice
 * data from one file and cart items from another. Each file is read field by field with
 * ObjectInput in a fixed order, so the static load methods must consume exactly the fields that
 * were written, or every later read is shifted. After each transfer the file is deleted whether or
 * not reading worked, so each transfer is tried once. run does the invoice data first, then the
 * cart, then deletes an old shared preferences file.
 */
package com.fendedex.designer.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fendedex.designer.checkout.Address;
import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.ImageMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

public class Update2v9 extends UpdateRunnable {
	
	/**
	 * Both names are resolved in the app's private files directory via getFileStreamPath and
	 * openFileInput.
	 */
	public static final String str_invoiceDataFile = "invoiceData.dat";
	public static final String str_cartFile = "cart.dat";
	
	private final SQLiteDatabase db;
	
    public static final InvoiceData loadInvoiceData(ObjectInput ref_input) throws IOException, ClassNotFoundException {
        InvoiceData obj_invoiceData = new InvoiceData();
        obj_invoiceData.int_salutation = ref_input.readInt();
        obj_invoiceData.str_firstName = ref_input.readUTF();
        obj_invoiceData.str_lastName = ref_input.readUTF();
        obj_invoiceData.str_company = ref_input.readUTF();
        obj_invoiceData.str_street = ref_input.readUTF();
        obj_invoiceData.str_addressAddition = ref_input.readUTF();
        obj_invoiceData.str_zip = ref_input.readUTF();
        obj_invoiceData.str_city = ref_input.readUTF();
        obj_invoiceData.str_countryCode = ref_input.readUTF();
        obj_invoiceData.str_mail = ref_input.readUTF();
        obj_invoiceData.is_newsletter = ref_input.readBoolean();
        obj_invoiceData.str_telephone = ref_input.readUTF();
        obj_invoiceData.str_telefax = ref_input.readUTF();
        obj_invoiceData.is_shipAddress = ref_input.readBoolean();
        // Ship-address fields exist in the stream only when this flag was written as true;
        // otherwise none are read.
        if (obj_invoiceData.is_shipAddress) {
            obj_invoiceData.obj_shipAddress = new Address();
            obj_invoiceData.obj_shipAddress.int_salutation = ref_input.readInt();
            obj_invoiceData.obj_shipAddress.str_firstName = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_lastName = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_company = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_street = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_addressAddition = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_zip = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_city = ref_input.readUTF();
            obj_invoiceData.obj_shipAddress.str_countryCode = ref_input.readUTF();
        }
        return obj_invoiceData;
    }
	
    /**
     * Layout is alias key, print area count, that many print areas, feature count, that many
     * features; a count of zero or less reads no entries, for example count 2 makes two
     * loadPrintArea calls.
     */
    public static final Product loadProduct(ObjectInput ref_input) throws IOException, ClassNotFoundException {
        Product obj_product = new Product(ref_input.readUTF());

        for (int int_count = ref_input.readInt(); int_count > 0; --int_count) {
            PrintAreaMeta obj_printArea = loadPrintArea(ref_input);
            // Print areas are stored under their own name as key.
            obj_product.setPrintArea(obj_printArea.str_name, obj_printArea);
        }

        for (int int_count = ref_input.readInt(); int_count > 0; --int_count) {
        	FeatureMeta obj_feature = loadFeature(ref_input);
            obj_product.setFeature(obj_feature);
        }

        return obj_product;
    }

    public static final FeatureMeta loadFeature(ObjectInput ref_input) throws IOException {
        FeatureMeta obj_feature = new FeatureMeta();
        obj_feature.str_value = ref_input.readUTF();
        obj_feature.flt_extraCharge = ref_input.readFloat();
        obj_feature.str_name = ref_input.readUTF();
        return obj_feature;
    }

    public static final PrintAreaMeta loadPrintArea(ObjectInput ref_input) throws IOException, ClassNotFoundException {
        PrintAreaMeta obj_printArea = new PrintAreaMeta();
        obj_printArea.str_name = ref_input.readUTF();
        obj_printArea.int_width = ref_input.readInt();
        obj_printArea.int_height = ref_input.readInt();

        // The image and text blocks are always read, even when not added as layers, so the stream
        // stays aligned for the background colour that follows.
        ImageMeta obj_image = loadImage(ref_input, obj_printArea.int_width, obj_printArea.int_height);
        if (obj_image != null) {
        	obj_printArea.addLayer(obj_image);
        }

        TextMeta obj_text = loadText(ref_input);
        // Text is added as a layer only when non-empty.
        if (obj_text.str_text.length() > 0) {
            obj_printArea.addLayer(obj_text);
        }

        obj_printArea.int_bgColor = ref_input.readInt();
        return obj_printArea;
    }

    public static final ImageMeta loadImage(ObjectInput ref_input, int int_width, int int_height) throws IOException, ClassNotFoundException {
        ImageMeta obj_image;

        // An empty URI string means the print area had no customer image.
        String str_uri = ref_input.readUTF();
        if (str_uri.length() > 0) {
            obj_image = new CustomerImageMeta(Uri.parse(str_uri));
            obj_image.int_width = int_width;
            obj_image.int_height = int_height;
        }
        else {
            // Without a URI a plain ImageMeta is built only to hold the remaining fields while
            // they are read; it is discarded below.
            obj_image = new ImageMeta(0, 0, int_width, int_height, 0);
        }

        // skip two fields that are not used any more
        ref_input.readUTF();
        ref_input.readInt();
        obj_image.str_aliaskey = ref_input.readUTF();
        obj_image.str_drivername = ref_input.readUTF();
        
        // The crop rectangle and rotation are present only when this flag is true.
        boolean is_crop = ref_input.readBoolean();
        if (is_crop) {
        	obj_image.flt_sourceX = ref_input.readFloat();
        	obj_image.flt_sourceY = ref_input.readFloat();
        	obj_image.flt_sourceWidth = ref_input.readFloat();
        	obj_image.flt_sourceHeight = ref_input.readFloat();
        	obj_image.int_sourceRotation = ref_input.readInt();        	
        }        

        // All fields are consumed before returning null, so callers can keep reading. Null results
        // for an empty URI or the alias key weiss1.
        if (obj_image.str_aliaskey.equals("weiss1") || str_uri.length()==0) {
            obj_image = null;
        }

        return obj_image;
    }

    public static final TextMeta loadText(ObjectInput ref_input) throws IOException, ClassNotFoundException {
        // Reads the text block in stored order; the five zeros are overwritten by the values read.
        TextMeta obj_text = new TextMeta(0, 0, 0, 0, 0);

        obj_text.str_text = ref_input.readUTF();
        obj_text.int_align = ref_input.readInt();
        obj_text.int_x = ref_input.readInt();
        obj_text.int_y = ref_input.readInt();
        obj_text.int_width = ref_input.readInt();
        obj_text.int_height = ref_input.readInt();
        obj_text.int_rotation = ref_input.readInt();
        obj_text.int_fontSize = ref_input.readInt();
        obj_text.int_color = ref_input.readInt();
        obj_text.int_outlineColor = ref_input.readInt();
        obj_text.str_fontFamily = ref_input.readUTF();
        obj_text.is_bold = ref_input.readBoolean();
        obj_text.is_italic = ref_input.readBoolean();
        obj_text.int_ascent = ref_input.readInt();
        obj_text.int_descent = ref_input.readInt();
        obj_text.int_leading = ref_input.readInt();
        obj_text.int_gutter = ref_input.readInt();

        return obj_text;
    }
    
	public Update2v9(Context context) {
		super(context);
		
		db = OpenHelper.getInstance(context);
	}
	
	/**
	 * Runs only when the old file exists. Any exception while loading or storing drops the data
	 * without a message.
	 */
	private final void transferInvoiceData() {
		if(obj_context.getFileStreamPath(str_invoiceDataFile).exists()) {
	        ObjectInputStream ref_inputStream = null;

	        try {
	        	ref_inputStream = new ObjectInputStream(new BufferedInputStream(obj_context.openFileInput(str_invoiceDataFile)));
	            InvoiceData obj_invoiceData = InvoiceData.load(ref_inputStream);
	            DesignerHelper.setInvoiceData(db, obj_invoiceData);
	        } catch (Exception exc) {
	            //unreadable invoice data is dropped
            } finally {
	            if (ref_inputStream != null) {
	                try {
	                    ref_inputStream.close();
	                } catch (IOException exc_inner) {
	                }
	            }
	            // Deleting in finally removes the file even after a failed read.
	            obj_context.deleteFile(str_invoiceDataFile);
	        }			
		}
	}
	
	/**
	 * Stream layout: item count, then per item an image path, product, title, an unused string,
	 * quantity, item price, unit price and in-stock flag; after the items an unused string, an
	 * unused float and the shipping costs.
	 */
	private final void transferCartItems() {
		if (obj_context.getFileStreamPath(str_cartFile).exists()) {
	        ObjectInputStream ref_inputStream = null;

			try {
				File previewDir = FolderUtil.cartPreview(obj_context);
				// The folder must exist for renameTo into it to succeed.
				previewDir.mkdirs();
	        	ref_inputStream = new ObjectInputStream(new BufferedInputStream(obj_context.openFileInput(str_cartFile)));

	            int int_count = ref_inputStream.readInt();
	            float flt_cartItemPrice = 0;
	            boolean is_cartValid = true;
	            String str_imagePath;
	            for (; int_count > 0; --int_count ) {

	                //move local preview files into the cart preview folder
	                str_imagePath = ref_inputStream.readUTF();
	                
	                File ref_imagePath = new File(str_imagePath);
	                File newPath = new File(previewDir, ref_imagePath.getName());
	                // The stored path always points into the new folder, even when the old file
	                // did not exist and nothing was moved.
	                str_imagePath = newPath.getPath();
	                
	                if (ref_imagePath.exists()) {
		                ref_imagePath.renameTo(newPath);	                	
	                }

                	Product obj_product = loadProduct(ref_inputStream);
                	String str_title = ref_inputStream.readUTF();
                	ref_inputStream.readUTF();
	                int int_quantity = ref_inputStream.readInt();
	                float flt_itemPrice = ref_inputStream.readFloat();
	                
	            	// Each feature's extra charge is taken off the stored item price, for example
	            	// 12.00 with charges 1.50 and 0.50 gives 10.00.
	            	for (FeatureMeta obj_feature : obj_product.obj_features.values()) {
	            		flt_itemPrice -= obj_feature.flt_extraCharge;
	            	}

	                float flt_unitPrice = ref_inputStream.readFloat();
	                // For example, quantity 3 at 4.50 gives 13.50; flt_cartItemPrice sums these
	                // item totals.
	                float flt_itemTotal = int_quantity * flt_unitPrice;
	                boolean is_inStock = ref_inputStream.readBoolean();

	                //metalbox items are not transferred
	                if (!"metalbox".equals(obj_product.str_aliaskey)) {
		                
		                // Metalbox items have had all their fields read above, so the stream stays
		                // aligned, but they are not inserted and count toward neither validity nor
		                // totals.
		                long lng_itemId = DesignerHelper.insertCartItem(db, obj_product, flt_itemPrice, flt_unitPrice, str_title, "", str_imagePath);
		                DesignerHelper.setCartItemQuantity(db, lng_itemId, int_quantity, flt_unitPrice);
		                DesignerHelper.setCartItemOutOfStock(db, lng_itemId, !is_inStock);
		                // The cart stays valid only if every transferred item is in stock; one
		                // false makes it false.
		                is_cartValid&=is_inStock;
		                flt_cartItemPrice+=flt_itemTotal;
	                }
	            }

	            // With no transferred items, for example a count of zero, the cart is stored as
	            // valid.
	            DesignerHelper.setCartValid(db, is_cartValid);
	            //skip unused fields
	            ref_inputStream.readUTF();
	            ref_inputStream.readFloat();
	            float flt_shippingCosts = ref_inputStream.readFloat();
	            // Total is item sum plus shipping, for example 13.50 plus 4.90 gives 18.40.
	            DesignerHelper.setCartPrices(db, flt_cartItemPrice+flt_shippingCosts, flt_cartItemPrice, flt_shippingCosts);
			} catch (Exception e) {
				// Items inserted before an exception stay in the database; if the exception comes
				// before these calls, the cart validity and prices are not set.
				e.printStackTrace();
			} finally {	
	            if (ref_inputStream != null) {
	                try {
	                    ref_inputStream.close();
	                } catch (IOException exc_inner) {
	                }
	            }
                // Deleted in finally so a broken file is not read again on the next run.
                obj_context.deleteFile(str_cartFile);
			}
        }		
	}
	
	@Override
	public void run() {
		// Each transfer catches its own exceptions, so a failure in the first does not stop the
		// second.
		transferInvoiceData();
		transferCartItems();
		
		// The relative path steps from the files directory to the sibling shared_prefs directory;
		// the delete result is ignored.
		File ref_prefs = new File(obj_context.getFilesDir(), "../shared_prefs/MainActivity.xml");
		ref_prefs.delete();
	}
}
