package com.fendedex.designer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Gravity;

import com.fendedex.designer.checkout.Address;
import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.ImageMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import java.util.Map;
import java.util.Random;

/**
 * Static SQL helpers for carts, cart items and designs.
 */
public final class DesignerHelper {

    /**
     * Not instantiable; every member is static.
     */
    private DesignerHelper() {
    }

    /**
     * Creates a new active cart.
     *
     * @param obj_db Database reference.
     * @param is_copyOldAddressData true: Copy address data from previous cart into new one. Set it to false if you get a fresh device or a reseted
     * device.
     * @return The ID of the new cart.
     * @throws IllegalStateException There's still an active cart which needs to be submitted first.
     */
    public static long initNewCart(SQLiteDatabase obj_db, boolean is_copyOldAddressData) {
        // An active cart is the row with CART_STATUS '000'. Every other method in this class
        // addresses "the" cart through that status, so this check keeps at most one such row.
        Cursor obj_testCursor = obj_db.query("pso_cart", new String[]{"_id"}, "CART_STATUS = '000'", null, null, null, null);

        // Without a cursor, previous carts cannot be checked, so no address copy is attempted.
        if (obj_testCursor == null) {
            is_copyOldAddressData = false;
        } else {
            if (obj_testCursor.getCount() > 0) {
                obj_testCursor.close();
                throw new IllegalStateException( "Active cart available, please close other carts." );
            }

            obj_testCursor.close();
        }

        SQLiteStatement obj_statement;
        if (is_copyOldAddressData) {
            // Copies invoice and shipping address columns from the newest non-active cart.
            // CART_STATUS is not set here, so the new row takes the table's default for it.
            obj_statement = obj_db.compileStatement
                    ( "INSERT INTO pso_cart "
                                    + "(CART_INVSALUTATION, CART_INVFIRSTNAME, CART_INVLASTNAME, CART_INVSTREET, CART_INVCITY, CART_INVZIP, CART_INVCOUNTRY, CART_INVEMAIL, CART_INVPHONE, CART_INVFAX, CART_INVCOMPANY, CART_INVADDRESSADDITION, "
                                    + "CART_SHIPSALUTATION, CART_SHIPFIRSTNAME, CART_SHIPLASTNAME, CART_SHIPSTREET, CART_SHIPCITY, CART_SHIPZIP, CART_SHIPCOUNTRY, CART_SHIPEMAIL, CART_SHIPPHONE, CART_SHIPFAX, CART_SHIPCOMPANY, CART_SHIPADDRESSADDITION) "
                                    + "SELECT CART_INVSALUTATION, CART_INVFIRSTNAME, CART_INVLASTNAME, CART_INVSTREET, CART_INVCITY, CART_INVZIP, CART_INVCOUNTRY, CART_INVEMAIL, CART_INVPHONE, CART_INVFAX, CART_INVCOMPANY, CART_INVADDRESSADDITION, "
                                    + "CART_SHIPSALUTATION, CART_SHIPFIRSTNAME, CART_SHIPLASTNAME, CART_SHIPSTREET, CART_SHIPCITY, CART_SHIPZIP, CART_SHIPCOUNTRY, CART_SHIPEMAIL, CART_SHIPPHONE, CART_SHIPFAX, CART_SHIPCOMPANY, CART_SHIPADDRESSADDITION "
                                    + "FROM pso_cart WHERE CART_STATUS != '000' ORDER BY _id DESC LIMIT 1"
                    );
        } else {
            obj_statement = obj_db.compileStatement( "INSERT INTO pso_cart DEFAULT VALUES" );
        }
        // With the copy branch and no closed cart in the table, the SELECT yields no row, nothing
        // is inserted, and executeInsert returns -1.
        try {
            return obj_statement.executeInsert();
        } finally {
            obj_statement.close();
        }
    }

    /**
     * Set invoice data on the active cart.
     *
     * @param obj_db Database reference.
     * @param obj_data Holding the new invoice data.
     */
    public static void setInvoiceData(SQLiteDatabase obj_db, InvoiceData obj_data) {
        String str_query;
        if (obj_data.hasShipAddress()) {
            str_query = "UPDATE pso_cart SET" +
                    " CART_INVSALUTATION = '" + obj_data.int_salutation + "', CART_INVFIRSTNAME = " + DatabaseUtils.sqlEscapeString( obj_data.str_firstName ) + ", CART_INVLASTNAME = " + DatabaseUtils.sqlEscapeString( obj_data.str_lastName ) + ", " +
                    "CART_INVSTREET = " + DatabaseUtils.sqlEscapeString( obj_data.str_street ) + ", CART_INVCITY = " + DatabaseUtils.sqlEscapeString( obj_data.str_city ) + ", CART_INVZIP = " + DatabaseUtils.sqlEscapeString( obj_data.str_zip ) + ", CART_INVCOUNTRY = " + DatabaseUtils.sqlEscapeString( obj_data.str_countryCode ) + ", " +
                    "CART_INVEMAIL = " + DatabaseUtils.sqlEscapeString( obj_data.str_mail ) + ", CART_INVPHONE = " + DatabaseUtils.sqlEscapeString( obj_data.str_telephone ) + ", CART_INVFAX = " + DatabaseUtils.sqlEscapeString( obj_data.str_telefax ) + ", CART_INVCOMPANY = " + DatabaseUtils.sqlEscapeString( obj_data.str_company ) + ", CART_INVADDRESSADDITION = " + DatabaseUtils.sqlEscapeString( obj_data.str_addressAddition ) + ", CART_NEWSLETTER = '" + valueOf( obj_data.is_newsletter ) + "', " +
                    "CART_SHIPSALUTATION = '" + obj_data.obj_shipAddress.int_salutation + "', CART_SHIPFIRSTNAME = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_firstName ) + ", CART_SHIPLASTNAME = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_lastName ) + ", " +
                    "CART_SHIPSTREET = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_street ) + ", CART_SHIPCITY = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_city ) + ", CART_SHIPZIP = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_zip ) + ", CART_SHIPCOUNTRY = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_countryCode ) + ", " +
                    "CART_SHIPEMAIL = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_mail ) + ", CART_SHIPPHONE = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_telephone ) + ", CART_SHIPFAX = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_telefax ) + ", CART_SHIPCOMPANY = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_company ) + ", CART_SHIPADDRESSADDITION = " + DatabaseUtils.sqlEscapeString( obj_data.obj_shipAddress.str_addressAddition ) + "," +
                    " CART_ISMODIFIED = 1, CART_MODIFIED = DATETIME('now') WHERE CART_STATUS= '000'";
        } else {
            // Ship columns are set to empty strings rather than kept. getInvoiceData treats an
            // empty ship first name as "no shipping address", so stale ship data cannot reappear.
            str_query = "UPDATE pso_cart SET" +
                    " CART_INVSALUTATION = '" + obj_data.int_salutation + "', CART_INVFIRSTNAME = " + DatabaseUtils.sqlEscapeString( obj_data.str_firstName ) + ", CART_INVLASTNAME = " + DatabaseUtils.sqlEscapeString( obj_data.str_lastName ) + ", " +
                    "CART_INVSTREET = " + DatabaseUtils.sqlEscapeString( obj_data.str_street ) + ", CART_INVCITY = " + DatabaseUtils.sqlEscapeString( obj_data.str_city ) + ", CART_INVZIP = " + DatabaseUtils.sqlEscapeString( obj_data.str_zip ) + ", CART_INVCOUNTRY = " + DatabaseUtils.sqlEscapeString( obj_data.str_countryCode ) + ", " +
                    "CART_INVEMAIL = " + DatabaseUtils.sqlEscapeString( obj_data.str_mail ) + ", CART_INVPHONE = " + DatabaseUtils.sqlEscapeString( obj_data.str_telephone ) + ", CART_INVFAX = " + DatabaseUtils.sqlEscapeString( obj_data.str_telefax ) + ", CART_INVCOMPANY = " + DatabaseUtils.sqlEscapeString( obj_data.str_company ) + ", CART_INVADDRESSADDITION = " + DatabaseUtils.sqlEscapeString( obj_data.str_addressAddition ) + ", CART_NEWSLETTER = '" + valueOf( obj_data.is_newsletter ) + "', " +
                    "CART_SHIPSALUTATION = '', CART_SHIPFIRSTNAME = '', CART_SHIPLASTNAME = '', CART_SHIPSTREET = '', CART_SHIPCITY = '', CART_SHIPZIP = '', CART_SHIPCOUNTRY = '', CART_SHIPEMAIL = '', CART_SHIPPHONE = '', CART_SHIPFAX = '', CART_SHIPCOMPANY = '', CART_SHIPADDRESSADDITION = ''," +
                    " CART_ISMODIFIED = 1, CART_MODIFIED = DATETIME('now') WHERE CART_STATUS= '000'";
        }
        obj_db.execSQL( str_query );
    }

    /**
     * Get invoice data currently set on active cart.
     *
     * @param obj_db Database reference.
     * @return Formerly set (or default) invoice data.
     */
    public static InvoiceData getInvoiceData(SQLiteDatabase obj_db) {
        return getInvoiceData( obj_db, null );
    }

    /**
     * Get invoice data currently set on given cart.
     *
     * @param obj_db Database reference.
     * @param str_invoiceNumber Invoice number to get data for, if null the currently active cart is used.
     * @return Formerly set (or default) invoice data.
     */
    public static InvoiceData getInvoiceData(SQLiteDatabase obj_db, String str_invoiceNumber) {
        String str_whereClause;
        InvoiceData obj_result = new InvoiceData();

        if ( str_invoiceNumber == null ) {
            str_whereClause = "CART_STATUS = '000'";
        } else {
            str_whereClause = "CART_INVOICENUMBER = " + quote( str_invoiceNumber );
        }

        Cursor obj_cartEntry = obj_db.query( "pso_cart",
                                             new String[]{
                                                 "CART_INVSALUTATION",
                                                 "CART_INVFIRSTNAME",
                                                 "CART_INVLASTNAME",
                                                 "CART_INVSTREET",
                                                 "CART_INVCITY",
                                                 "CART_INVZIP",
                                                 "CART_INVCOUNTRY",
                                                 "CART_INVEMAIL",
                                                 "CART_INVPHONE",
                                                 "CART_INVFAX",
                                                 "CART_INVCOMPANY",
                                                 "CART_INVADDRESSADDITION",
                                                 "CART_NEWSLETTER",

                                                 "CART_SHIPSALUTATION",
                                                 "CART_SHIPFIRSTNAME",
                                                 "CART_SHIPLASTNAME",
                                                 "CART_SHIPSTREET",
                                                 "CART_SHIPCITY",
                                                 "CART_SHIPZIP",
                                                 "CART_SHIPCOUNTRY",
                                                 "CART_SHIPEMAIL",
                                                 "CART_SHIPPHONE",
                                                 "CART_SHIPFAX",
                                                 "CART_SHIPCOMPANY",
                                                 "CART_SHIPADDRESSADDITION"
                                             },
                                             str_whereClause,
                                             null,
                                             null,
                                             null,
                                             "_id DESC",
                                             "1"
                                           );
        // With no matching cart, the freshly constructed InvoiceData is returned unchanged.
        if ( obj_cartEntry.moveToFirst() ) {
            // Indexes follow the projection order above; adding or moving a column there shifts
            // every index below.
            obj_result.int_salutation = obj_cartEntry.getInt( 0 );
            obj_result.str_firstName = obj_cartEntry.getString( 1 );
            obj_result.str_lastName = obj_cartEntry.getString( 2 );
            obj_result.str_street = obj_cartEntry.getString( 3 );
            obj_result.str_city = obj_cartEntry.getString( 4 );
            obj_result.str_zip = obj_cartEntry.getString( 5 );
            obj_result.str_countryCode = obj_cartEntry.getString( 6 );
            obj_result.str_mail = obj_cartEntry.getString( 7 );
            obj_result.str_telephone = obj_cartEntry.getString( 8 );
            obj_result.str_telefax = obj_cartEntry.getString( 9 );
            obj_result.str_company = obj_cartEntry.getString( 10 );
            obj_result.str_addressAddition = obj_cartEntry.getString( 11 );
            // setInvoiceData stores the flag as text '1' or '0'; any value above 0 reads as true.
            obj_result.is_newsletter = obj_cartEntry.getInt( 12 ) > 0;

            // A shipping address exists exactly when the ship first name (column 14) is non-empty.
            // A ship address saved with an empty first name is therefore read back as none.
            if ( ! TextUtils.isEmpty( obj_cartEntry.getString( 14 ) ) ) {
                obj_result.is_shipAddress = true;
                obj_result.obj_shipAddress = new Address();
                obj_result.obj_shipAddress.int_salutation = obj_cartEntry.getInt( 13 );
                obj_result.obj_shipAddress.str_firstName = obj_cartEntry.getString( 14 );
                obj_result.obj_shipAddress.str_lastName = obj_cartEntry.getString( 15 );
                obj_result.obj_shipAddress.str_street = obj_cartEntry.getString( 16 );
                obj_result.obj_shipAddress.str_city = obj_cartEntry.getString( 17 );
                obj_result.obj_shipAddress.str_zip = obj_cartEntry.getString( 18 );
                obj_result.obj_shipAddress.str_countryCode = obj_cartEntry.getString( 19 );
                obj_result.obj_shipAddress.str_mail = obj_cartEntry.getString( 20 );
                obj_result.obj_shipAddress.str_telephone = obj_cartEntry.getString( 21 );
                obj_result.obj_shipAddress.str_telefax = obj_cartEntry.getString( 22 );
                obj_result.obj_shipAddress.str_company = obj_cartEntry.getString( 23 );
                obj_result.obj_shipAddress.str_addressAddition = obj_cartEntry.getString( 24 );
            }
        }
        obj_cartEntry.close();
        return obj_result;
    }

    /**
     * Get all cart items for current cart.
     *
     * @param obj_db Database reference.
     *
     * @return Cursor with cart items.
     */
    public static Cursor getCartItems(SQLiteDatabase obj_db) {
        return getCartItems( obj_db, null );
    }

    /**
     * Get all invoice items for a given invoice.
     *
     * @param obj_db Database reference.
     * @param str_invoiceNumber Invoice number to get data for, if null, the currently active cart is used.
     *
     * @return A cursor with the cart item details. keys are identical to view <i>vpso_currentcartitems</i>.
     */
    public static Cursor getCartItems(SQLiteDatabase obj_db, String str_invoiceNumber) {
        Cursor obj_cursor;
        if ( str_invoiceNumber == null ) {
            // Deleted items stay in the table until synced; this filter hides them from the active
            // cart's list.
            obj_cursor = obj_db.query( "vpso_currentcartitems", null, "CARTITEM_ISDELETED = 0", null, null, null, "_id DESC");
        } else {
            // CARTITEM_ORIGUNITPRICE is the base price plus all feature surcharges of the item.
            // Base 10.0 with features of 1.5 and 2.0 gives 13.5. ifnull makes an item without
            // features yield its base price. This branch does not filter on CARTITEM_ISDELETED.
            String str_sql = "SELECT *, ( `CARTITEM_BASEPRICE` + ( SELECT ifnull( SUM(`FEATURE_EXTRACHARGE`), 0 ) FROM `pso_features` WHERE `CARTITEM_ID` = `pso_cartitems`.`_id` ) ) AS `CARTITEM_ORIGUNITPRICE`"
                            + " FROM pso_cartitems WHERE CART_ID = ("
                            + " SELECT _id FROM pso_cart WHERE CART_INVOICENUMBER = " + quote( str_invoiceNumber ) + " ORDER BY _id DESC LIMIT 1"
                            + " )"
                            ;
            obj_cursor = obj_db.rawQuery( str_sql, null );
        }
        return obj_cursor;
    }

    /**
     * Set UUID for the active cart.
     *
     * @param obj_db Database reference.
     *
     * @param str_uuid uniq ID per cart.
     */
    public static void setCartUUID(SQLiteDatabase obj_db, String str_uuid) {
        // Affects only the active cart; with no '000' row nothing is changed.
        obj_db.execSQL( "UPDATE pso_cart SET CART_TOKEN = " + quote( str_uuid ) + " WHERE CART_STATUS= '000'" );
    }

    /**
     * Get the UUID of the active cart.
     *
     * @param obj_db Database reference.
     * @return uuid as string or null if the cart hasn't any. Throws SQLiteDoneException if there is no active cart.
     */
    public static String getCartUUID(SQLiteDatabase obj_db) {
        SQLiteStatement obj_statement = obj_db.compileStatement( "SELECT `CART_TOKEN` FROM pso_cart WHERE CART_STATUS= '000'" );
        // simpleQueryForString throws SQLiteDoneException when no row matches. A NULL token is
        // returned as null.
        try {
            return obj_statement.simpleQueryForString();
        } finally {
            obj_statement.close();
        }
    }

    /**
     * Called on successful Sync(), so that all data in the DB for current cart marked as already synced.
     *
     * @param obj_db Database reference.
     */
    public static void setCartSynced(SQLiteDatabase obj_db) {
        // Clearing CART_ISMODIFIED is one of the conditions isCartValid needs to report the cart
        // as valid.
        obj_db.execSQL( "UPDATE pso_cart SET CART_ISMODIFIED = 0, CART_SYNCED = DATETIME('now') WHERE CART_STATUS= '000'" );
    }

    /**
     * Set cart to be valid or not.
     * @param obj_db Database reference.
     * @param is_valid Is the cart valid?
     */
    public static void setCartValid(SQLiteDatabase obj_db, boolean is_valid) {
        obj_db.execSQL( "UPDATE pso_cart SET CART_ISVALID = " + (is_valid ? "1 " : "0 ") +
                        "WHERE " + "CART_STATUS" + "= '000'"
        );
    }

    /**
     * Set prices for current cart, should be done after a successful sync.
     *
     * @param obj_db Database reference.
     * @param flt_finalPrice Final price for the cart.
     * @param flt_itemPrice Item price for the cart.
     * @param flt_shippingCharges Shipping charges for the cart.
     */
    public static void setCartPrices(SQLiteDatabase obj_db, float flt_finalPrice, float flt_itemPrice, float flt_shippingCharges)
    {
        // Java float text is used as SQL literals. 1.0E-4 is accepted as a number, but NaN or
        // Infinity produce words SQLite cannot parse as a value.
        obj_db.execSQL(
            "UPDATE pso_cart SET CART_FINALPRICE = " + flt_finalPrice + ", CART_ITEMPRICE = " + flt_itemPrice + ", CART_SHIPPINGCHARGES = " + flt_shippingCharges + " WHERE CART_STATUS= '000'"
        );
    }

    /**
     * Set expected delivery date for shipping.
     * @param obj_db Database reference.
     * @param int_deliveryTimestamp expected delivery date as unix timestamp.
     */
    public static void setExpectedDeliveryDate(SQLiteDatabase obj_db, long int_deliveryTimestamp) {
        // The seconds value is stored as UTC DATETIME text, so only whole seconds survive the
        // round trip through getExpectedDeliveryDate.
        obj_db.execSQL( "UPDATE pso_cart SET CART_EXPSHIPDATE = DATETIME('" + int_deliveryTimestamp + "', 'unixepoch') WHERE CART_STATUS= '000'" );
    }

    /**
     * Get previously set expected delivery date.
     * @param obj_db Database reference.
     * @return expected delivery date as unix timestamp. '-1' if data is not available.
     */
    public static long getExpectedDeliveryDate(SQLiteDatabase obj_db) {
        return getExpectedDeliveryDate( obj_db, null );
    }

    /**
     * Get previously set expected delivery date.
     * @param obj_db Database reference.
     * @param str_invoiceNumber Invoice number to fetch data for, set to null to use currently active cart.
     *
     * @return expected delivery date as unix timestamp. '-1' if data is not available.
     */
    public static long getExpectedDeliveryDate(SQLiteDatabase obj_db, String str_invoiceNumber) {
        long date = -1;

        String str_sql;
        if (str_invoiceNumber == null) {
            // strftime('%s') turns the stored DATETIME text back into unix seconds, the inverse of
            // 'unixepoch' in setExpectedDeliveryDate.
            str_sql = "SELECT strftime('%s', `CART_EXPSHIPDATE`) AS `CART_EXPSHIPDATE` FROM pso_cart WHERE CART_STATUS = '000' ORDER BY _id DESC LIMIT 1";
        } else {
            str_sql = "SELECT strftime('%s', `CART_EXPSHIPDATE`) AS `CART_EXPSHIPDATE` FROM pso_cart WHERE CART_INVOICENUMBER = " + quote( str_invoiceNumber ) + " ORDER BY _id DESC LIMIT 1";
        }
        Cursor obj_dateCursor = obj_db.rawQuery(str_sql, null);

        if (obj_dateCursor != null) {
            if (obj_dateCursor.moveToFirst()) {
                // A matching cart without a delivery date gives NULL here, which stays -1.
                if (!obj_dateCursor.isNull(0)) {
                    date = obj_dateCursor.getLong(0);
                }
                obj_dateCursor.close();
            } else {
                obj_dateCursor.close();
            }
        }

        return date;
    }

    /**
     * Finalize current cart by storing current invoice number into accordant cart entry and creating a new cart.
     *
     * @param obj_db Database reference.
     * @param str_invoiceNumber Invoice number of the finalized cart.
     * @param is_paid Has the cart already been paid?
     */
    public static void finalizeCart(SQLiteDatabase obj_db, String str_invoiceNumber, boolean is_paid) {
        ContentValues obj_values = new ContentValues();

        obj_values.put( "CART_INVOICENUMBER", str_invoiceNumber );
        obj_values.put( "CART_STATUS", (is_paid ? "020" : "034") );

        // The active cart must leave status '000' before initNewCart runs. Otherwise initNewCart
        // finds it and throws IllegalStateException. "020" marks a paid cart and "034" an unpaid
        // one.
        obj_db.update( "pso_cart", obj_values, "CART_STATUS = '000'", null );

        // The cart closed just above is now the newest non-active row, so its addresses are the
        // ones copied into the new cart. This method runs without a transaction: if initNewCart
        // fails, the old cart stays closed and no active cart exists.
        initNewCart( obj_db, true );
    }

    /**
     * Reset current cart: Sets status of active cart to 999 and creates new cart.
     *
     * @param obj_db Database reference.
     */
    public static void resetCart(SQLiteDatabase obj_db) {
        try {
            obj_db.beginTransaction();

            ContentValues obj_values = new ContentValues();

            obj_values.put( "CART_STATUS", "999" );

            // Must run before the status update, since getCartUUID reads the '000' row. With no
            // active cart, simpleQueryForString throws SQLiteDoneException, and endTransaction
            // then rolls everything back.
            if (TextUtils.isEmpty(getCartUUID(obj_db))) {
                // generate a random token if the cart has none
                Random obj_rand = new Random();
                String str_validChars = "-0123456789_abcdefghijklmnopqrstuvwxyz";
                StringBuilder obj_rndTokenBuilder = new StringBuilder();

                // The token is always 64 characters. "rst-" (4) plus a 10-digit seconds value plus
                // "-" (1) is 15 characters, leaving 49 random ones drawn from the 38-character
                // set.
                obj_rndTokenBuilder.append("rst-").append( System.currentTimeMillis()/1000 ).append( "-" );
                int int_length = 64 - obj_rndTokenBuilder.length();
                for (int i=0; i < int_length; i++) {
                    obj_rndTokenBuilder.append( str_validChars.charAt(obj_rand.nextInt(str_validChars.length())) );
                }
                obj_values.put( "CART_TOKEN", obj_rndTokenBuilder.toString() );
            }

            obj_db.update( "pso_cart", obj_values, "CART_STATUS = '000'", null );

            // Runs inside the same transaction as the status change, so a failing insert also
            // restores the old active cart.
            initNewCart( obj_db, true );

            obj_db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, for example after any exception above,
            // endTransaction rolls back the status change, the token and the new cart together.
            obj_db.endTransaction();
        }
    }

    /**
     * Get cart data for analytics.
     *
     * @param obj_db Database reference.
     *
     * @return Cursor with query result. Colums are CARTITEM_NAME, PRODUCT_ID, CARTITEM_UNITPRICE, CARTITEM_QUANTITY.
     */
    public static Cursor getAnalyticsCartData(SQLiteDatabase obj_db) {
        // Weighted by quantity: rows of one product with final prices 20.0 (qty 2) and 10.0 (qty
        // 1) give 30.0 / 3 = 10.0. A summed quantity of 0 makes SQLite return NULL for the unit
        // price. CARTITEM_NAME comes from one of the grouped rows.
        return obj_db.rawQuery(
                                    "SELECT "
                                  + "CARTITEM_NAME, PRODUCT_ID, ( SUM(CARTITEM_FINALPRICE) / SUM(CARTITEM_QUANTITY) ) AS 'CARTITEM_UNITPRICE', SUM(CARTITEM_QUANTITY) AS 'CARTITEM_QUANTITY' "
                                  + "FROM pso_cartitems WHERE CART_ID = ( SELECT _id FROM pso_cart WHERE CART_STATUS = '000' ORDER BY _id DESC LIMIT 1 ) "
                                  + "GROUP BY PRODUCT_ID",    // unit price averaged over all cart items of the same product
                                  null
                              );
    }

    /**
     * Get Product Object for given cart item. The Product-ID will be populated.
     *
     * @param obj_db The database reference.
     * @param int_cartItemId The given cart item ID.
     * @return Product object with all printarea/layer and feature data, but no name,desc, dimensions, base price and preview image.
     */
    public static Product getProduct(SQLiteDatabase obj_db, long int_cartItemId) {
        Cursor obj_cursor = obj_db.query("pso_cartitems", new String[]{"PRODUCT_ID"}, "_id = ?", new String[]{String.valueOf(int_cartItemId)}, null, null, null);
        Product product;

        if ( obj_cursor.moveToFirst() ) {
            // PRODUCT_ID holds the product's str_aliaskey as written by insertCartItem. Returns
            // null when the cart item ID does not exist.
            product = new Product( obj_cursor.getString(0) );

            fillFeatures( obj_db, int_cartItemId, product );
            fillPrintAreas( obj_db, int_cartItemId, product );

            obj_cursor.close();
        } else {
            obj_cursor.close();
            product = null;
        }
        return product;
    }

    /**
     * Check if current cart is in a valid state: No items out of stock or with modified Features or prices.
     *
     * @param obj_db Database reference.
     *
     * @return True if cart is valid, false if items were outofstock or modified or no cart data could be loaded.
     */
    public static boolean isCartValid(SQLiteDatabase obj_db) {
        return isCartValid( obj_db, null );
    }

    /**
     * Check if current cart is in a valid state: No items out of stock or with modified Features or prices.
     *
     * @param obj_db Database reference.
     * @param str_invoiceNumber Invoice number to fetch data for, if this is null, the active cart is used.
     *
     * @return True if cart is valid, false if items were outofstock or modified or no cart data could be loaded.
     */
    public static boolean isCartValid(SQLiteDatabase obj_db, String str_invoiceNumber) {
        boolean ret = true;
        String str_sql;

        if (str_invoiceNumber == null) {
            // Yields 1 only if all three terms are 1. The cart is not modified (unsynced carts
            // count as invalid), CART_ISVALID is 1, and no item is out of stock or modified.
            // ifnull(..., 1) turns a group whose flags are all NULL into 0. A cart without any
            // items gives no row in the subquery, hence NULL, and multi-argument MIN returns NULL
            // when any argument is NULL.
            str_sql = "SELECT "
                        + "MIN( 1 - CART_ISMODIFIED ,CART_ISVALID, (SELECT 1 - ifnull( MAX( MAX( CARTITEM_OUTOFSTOCK ), MAX( CARTITEM_ISMODIFIED ) ), 1 )"
                        + " FROM pso_cartitems WHERE CART_ID = pso_cart._id GROUP BY CART_ID ) )"
                        + " FROM pso_cart WHERE CART_STATUS = '000'";
        } else {
            // Unlike the active-cart branch, an invoice number may match several carts. There is
            // no ORDER BY here, so the first row SQLite returns decides.
            str_sql = "SELECT " +
                      "MIN( 1 - CART_ISMODIFIED ,CART_ISVALID, (SELECT 1 - ifnull( MAX( MAX( CARTITEM_OUTOFSTOCK ), MAX( CARTITEM_ISMODIFIED ) ), 1 )" +
                      " FROM pso_cartitems WHERE CART_ID = pso_cart._id GROUP BY CART_ID ) )" +
                      " FROM pso_cart WHERE CART_INVOICENUMBER = " + quote( str_invoiceNumber );
        }

        Cursor obj_cursor = obj_db.rawQuery( str_sql, null );

        if ( obj_cursor.moveToFirst() ) {
            // Only an exact 1 counts as valid; a NULL result from an empty cart or missing flags
            // is not read as 1.
            ret = (obj_cursor.getInt( 0 ) == 1);
            obj_cursor.close();
        } else {
            obj_cursor.close();
            ret = false;
        }

        return ret;
    }

    /**
     * Fills features from db into $obj_product->features.
     * @param obj_db Database reference.
     * @param int_cartItemId The given cart item ID.
     * @param obj_product The Product to store the features to.
     */
    protected static void fillFeatures(SQLiteDatabase obj_db, long int_cartItemId, Product obj_product) {
        Cursor obj_cursor = obj_db.query("pso_features",
                new String[] {
                    "FEATURE_NAME", "FEATURE_VALUE", "FEATURE_EXTRACHARGE"
                },
                "CARTITEM_ID = ?",
                new String[] {
                    String.valueOf(int_cartItemId)
                }, null, null, null);
        while ( obj_cursor.moveToNext() ) {
            obj_product.setFeature( new FeatureMeta(
                                        obj_cursor.getString(0),
                                        obj_cursor.getString(1),
                                        obj_cursor.getFloat(2)
                                    ) );
        }
        obj_cursor.close();
    }

    /**
     * Get product's print areas (including layers), sets them on $obj_product.
     *
     * @param obj_db The database reference.
     * @param int_cartItemId The given cart item ID.
     * @param obj_product the Product to store the print areas to.
     */
    protected static void fillPrintAreas(SQLiteDatabase obj_db, long int_cartItemId, Product obj_product) {
        Cursor obj_cursor = obj_db.query("pso_printareas",
                new String[] {
                        "_id", "PRINTAREA_NAME", "PRINTAREA_WIDTH", "PRINTAREA_HEIGHT", "PRINTAREA_BGCOLOR"
                },
                "CARTITEM_ID = ?",
                new String[] {
                        String.valueOf(int_cartItemId)
                }, null, null, null);
        while ( obj_cursor.moveToNext() ) {
            PrintAreaMeta obj_pa = new PrintAreaMeta();
            long int_printAreaId = obj_cursor.getLong( 0 );

            obj_pa.str_name = obj_cursor.getString( 1 );
            obj_pa.int_width = obj_cursor.getInt( 2 );
            obj_pa.int_height = obj_cursor.getInt( 3 );
            // PRINTAREA_BGCOLOR was written by hex(), which keeps only RGB, so the colour is read
            // back opaque: '0x00ff00' gives 0xff00ff00. Integer.decode throws
            // NumberFormatException on text it cannot parse.
            obj_pa.int_bgColor = 0xFF000000 | Integer.decode( obj_cursor.getString( 4 ) );
            fillLayers( obj_db, int_printAreaId, obj_pa );

            // get template definitions from pso_printareadefs
            Cursor obj_definitionsCursor = obj_db.query( "pso_printareadefs", null,
                                                         "PRINTAREA_ID = ?",
                                                         new String[]{String.valueOf( int_printAreaId )},
                                                         null,
                                                         null,
                                                         null
                                           );
            // Definitions are key/value rows per print area ID; each one is handed to
            // setDefinition.
            int int_keyIdx = obj_definitionsCursor.getColumnIndex( "PRINTAREADEF_KEY" );
            int int_valueIdx = obj_definitionsCursor.getColumnIndex( "PRINTAREADEF_VALUE" );

            while ( obj_definitionsCursor.moveToNext() ) {
                String str_key = obj_definitionsCursor.getString( int_keyIdx );
                String str_value = obj_definitionsCursor.getString( int_valueIdx );

                obj_pa.setDefinition( str_key, str_value );
            }
            obj_definitionsCursor.close();

            obj_product.setPrintArea( obj_pa.str_name, obj_pa );
        }
        obj_cursor.close();
    }

    /**
     * Get Layers for given Print Area. Puts Layer-objects into given Print Area objcet.
     *
     * @param obj_db Database reference.
     *
     * @param int_printAreaId ID of print area to add layers to.
     * @param obj_printArea Print area to fill layers into.
     */
    protected static void fillLayers(SQLiteDatabase obj_db, long int_printAreaId, PrintAreaMeta obj_printArea) {
        Cursor obj_cursor = obj_db.query("vpso_layerscomplete",
                null,
                "PRINTAREA_ID = ?",
                new String[] {
                    String.valueOf( int_printAreaId )
                }, null, null, "LAYER_ZINDEX ASC");
        // The view carries the columns of every layer subtype. Each index is looked up once, and
        // columns belonging to another subtype are simply not read for that row.
        int int_idIdx = obj_cursor.getColumnIndex( "_id" );
        int int_typeIdx = obj_cursor.getColumnIndex( "LAYER_TYPE" );
        int int_xIdx = obj_cursor.getColumnIndex( "LAYER_X" );
        int int_yIdx = obj_cursor.getColumnIndex( "LAYER_Y" );
        int int_widthIdx = obj_cursor.getColumnIndex( "LAYER_WIDTH" );
        int int_heightIdx = obj_cursor.getColumnIndex( "LAYER_HEIGHT" );
        int int_rotationIdx = obj_cursor.getColumnIndex( "LAYER_ROTATION" );
        int int_aliaskeyIdx = obj_cursor.getColumnIndex( "IMAGELAYER_ALIASKEY" );
        int int_drivernameIdx = obj_cursor.getColumnIndex( "IMAGELAYER_DRIVERNAME" );
        int int_sourceXIdx = obj_cursor.getColumnIndex( "IMAGELAYER_SOURCEX" );
        int int_sourceYIdx = obj_cursor.getColumnIndex( "IMAGELAYER_SOURCEY" );
        int int_sourceWidthIdx = obj_cursor.getColumnIndex( "IMAGELAYER_SOURCEWIDTH" );
        int int_sourceHeightIdx = obj_cursor.getColumnIndex( "IMAGELAYER_SOURCEHEIGHT" );
        int int_sourceRotationIdx = obj_cursor.getColumnIndex( "IMAGELAYER_SOURCEROTATION" );

        int int_uriIdx = obj_cursor.getColumnIndex( "CUSTOMERIMAGELAYER_URI" );
        int int_templateAliaskeyIdx = obj_cursor.getColumnIndex( "SCENE7TEMPLATELAYER_ALIASKEY" );
        int int_alignIdx = obj_cursor.getColumnIndex( "TEXTLAYER_ALIGN" );
        int int_ascentIdx = obj_cursor.getColumnIndex( "TEXTLAYER_ASCENT" );
        int int_boldIdx = obj_cursor.getColumnIndex( "TEXTLAYER_BOLD" );
        int int_colorIdx = obj_cursor.getColumnIndex( "TEXTLAYER_COLOR" );
        int int_descentIdx = obj_cursor.getColumnIndex( "TEXTLAYER_DESCENT" );
        int int_fontIdx = obj_cursor.getColumnIndex( "TEXTLAYER_FONT" );
        int int_gutterIdx = obj_cursor.getColumnIndex( "TEXTLAYER_GUTTER" );
        int int_italicIdx = obj_cursor.getColumnIndex( "TEXTLAYER_ITALIC" );
        int int_leadingIdx = obj_cursor.getColumnIndex( "TEXTLAYER_LEADING" );
        int int_outlinecolorIdx = obj_cursor.getColumnIndex( "TEXTLAYER_OUTLINECOLOR" );
        int int_sizeIdx = obj_cursor.getColumnIndex( "TEXTLAYER_SIZE" );
        int int_textIdx = obj_cursor.getColumnIndex( "TEXTLAYER_TEXT" );

        while ( obj_cursor.moveToNext() ) {
            // LayerType.valueOf throws IllegalArgumentException for type text that names no enum
            // constant. A single bad row aborts loading the whole print area.
            switch ( LayerMeta.LayerType.valueOf( obj_cursor.getString( int_typeIdx ) ) ) {
                case Scene7Template: {
                    Scene7TemplateMeta obj_scene7Template = new Scene7TemplateMeta();

                    obj_scene7Template.str_templateAliaskey = obj_cursor.getString(int_templateAliaskeyIdx);
                    obj_scene7Template.str_aliaskey = obj_cursor.getString(int_aliaskeyIdx);
                    obj_scene7Template.str_drivername = obj_cursor.getString(int_drivernameIdx);
                    obj_scene7Template.int_x = obj_cursor.getInt(int_xIdx);
                    obj_scene7Template.int_y = obj_cursor.getInt(int_yIdx);
                    obj_scene7Template.int_width = obj_cursor.getInt(int_widthIdx);
                    obj_scene7Template.int_height = obj_cursor.getInt(int_heightIdx);
                    obj_scene7Template.int_rotation = obj_cursor.getInt(int_rotationIdx);
                    obj_scene7Template.flt_sourceX = obj_cursor.getFloat(int_sourceXIdx);
                    obj_scene7Template.flt_sourceY = obj_cursor.getFloat(int_sourceYIdx);
                    obj_scene7Template.flt_sourceWidth = obj_cursor.getFloat(int_sourceWidthIdx);
                    obj_scene7Template.flt_sourceHeight = obj_cursor.getFloat(int_sourceHeightIdx);
                    obj_scene7Template.int_sourceRotation = obj_cursor.getInt(int_sourceRotationIdx);

                    long int_layerId = obj_cursor.getLong( int_idIdx );
                    Cursor obj_definitionsCursor = obj_db.query( "pso_scene7templateparams", null,
                                                                 "SCENE7TEMPLATELAYER_ID = ?",
                                                                 new String[]{String.valueOf( int_layerId )},
                                                                 null,
                                                                 null,
                                                                 null
                                                               );
                    int int_keyIdx = obj_definitionsCursor.getColumnIndex( "SCENE7TEMPLATEPARAM_KEY" );
                    int int_valueIdx = obj_definitionsCursor.getColumnIndex( "SCENE7TEMPLATEPARAM_VALUE" );

                    while ( obj_definitionsCursor.moveToNext() ) {
                        String str_key = obj_definitionsCursor.getString( int_keyIdx );
                        String str_value = obj_definitionsCursor.getString( int_valueIdx );

                        obj_scene7Template.setTemplateVar( str_key, str_value );
                    }
                    obj_definitionsCursor.close();
                    obj_printArea.addLayer( obj_scene7Template );
                    break;
                }
                case CustomerImage: {
                    Uri obj_uri = Uri.parse( obj_cursor.getString( int_uriIdx ) );
                    CustomerImageMeta obj_customerImage = new CustomerImageMeta( obj_uri );

                    obj_customerImage.str_aliaskey = obj_cursor.getString( int_aliaskeyIdx );
                    obj_customerImage.str_drivername = obj_cursor.getString( int_drivernameIdx );
                    obj_customerImage.int_x = obj_cursor.getInt( int_xIdx );
                    obj_customerImage.int_y = obj_cursor.getInt( int_yIdx );
                    obj_customerImage.int_width = obj_cursor.getInt( int_widthIdx );
                    obj_customerImage.int_height = obj_cursor.getInt( int_heightIdx );
                    obj_customerImage.int_rotation = obj_cursor.getInt( int_rotationIdx );
                    obj_customerImage.flt_sourceX = obj_cursor.getFloat( int_sourceXIdx );
                    obj_customerImage.flt_sourceY = obj_cursor.getFloat( int_sourceYIdx );
                    obj_customerImage.flt_sourceWidth = obj_cursor.getFloat( int_sourceWidthIdx );
                    obj_customerImage.flt_sourceHeight = obj_cursor.getFloat( int_sourceHeightIdx );
                    obj_customerImage.int_sourceRotation = obj_cursor.getInt( int_sourceRotationIdx );

                    obj_printArea.addLayer( obj_customerImage );
                    break;
                }
                case Image: {
                    ImageMeta obj_image = new ImageMeta( 0, 0, 0, 0, 0 );

                    obj_image.str_aliaskey = obj_cursor.getString( int_aliaskeyIdx );
                    obj_image.str_drivername = obj_cursor.getString( int_drivernameIdx );
                    obj_image.int_x = obj_cursor.getInt( int_xIdx );
                    obj_image.int_y = obj_cursor.getInt( int_yIdx );
                    obj_image.int_width = obj_cursor.getInt( int_widthIdx );
                    obj_image.int_height = obj_cursor.getInt( int_heightIdx );
                    obj_image.int_rotation = obj_cursor.getInt( int_rotationIdx );
                    obj_image.flt_sourceX = obj_cursor.getFloat( int_sourceXIdx );
                    obj_image.flt_sourceY = obj_cursor.getFloat( int_sourceYIdx );
                    obj_image.flt_sourceWidth = obj_cursor.getFloat( int_sourceWidthIdx );
                    obj_image.flt_sourceHeight = obj_cursor.getFloat( int_sourceHeightIdx );
                    obj_image.int_sourceRotation = obj_cursor.getInt( int_sourceRotationIdx );

                    obj_printArea.addLayer( obj_image );
                    break;
                }
                case Text: {
                    TextMeta obj_text = new TextMeta( 0, 0, 0, 0, 0 );

                    obj_text.int_x = obj_cursor.getInt(int_xIdx);
                    obj_text.int_y = obj_cursor.getInt(int_yIdx);
                    obj_text.int_width = obj_cursor.getInt(int_widthIdx);
                    obj_text.int_height = obj_cursor.getInt(int_heightIdx);
                    obj_text.int_rotation = obj_cursor.getInt(int_rotationIdx);

                    obj_text.int_ascent = obj_cursor.getInt(int_ascentIdx);
                    // hex() wrote only the RGB part, so full alpha is put back on load. Example:
                    // 0xFF336699 is stored as '0x336699', decodes to 0x336699, and ORs back to
                    // 0xFF336699. Any partial alpha the layer had before saving comes back fully
                    // opaque.
                    obj_text.int_color = Integer.decode( obj_cursor.getString( int_colorIdx ) ) | 0xff000000;
                    obj_text.int_descent = obj_cursor.getInt(int_descentIdx);
                    obj_text.int_fontSize = obj_cursor.getInt(int_sizeIdx);
                    obj_text.int_gutter = obj_cursor.getInt(int_gutterIdx);
                    obj_text.int_leading = obj_cursor.getInt(int_leadingIdx);
                    // Same RGB-only round trip as int_color: the stored text has no alpha, so
                    // 0xff000000 is added after decoding.
                    obj_text.int_outlineColor = Integer.decode( obj_cursor.getString( int_outlinecolorIdx ) ) | 0xff000000;

                    // Inverse of the mapping in insertUpdateLayer(TextMeta): "right" and "center"
                    // are recognised, and any other text, including "left", becomes Gravity.LEFT.
                    // A NULL alignment fails here on equals().
                    String str_align = obj_cursor.getString( int_alignIdx );
                    if ( str_align.equals( "right" ) ) {
                        obj_text.int_align = Gravity.RIGHT;
                    } else if ( str_align.equals( "center" ) ) {
                        obj_text.int_align = Gravity.CENTER_HORIZONTAL;
                    } else {
                        obj_text.int_align = Gravity.LEFT;
                    }

                    obj_text.is_bold = obj_cursor.getInt( int_boldIdx ) > 0;
                    obj_text.is_italic = obj_cursor.getInt( int_italicIdx ) > 0;
                    obj_text.str_fontFamily = obj_cursor.getString( int_fontIdx );
                    obj_text.str_text = obj_cursor.getString( int_textIdx );

                    obj_printArea.addLayer( obj_text );
                    break;
                }
            }
        }
        obj_cursor.close();
    }

    /**
     * Appends a new item to cart.
     *
     * @param obj_db Database reference.
     *
     * @param obj_product Product and all print areas/layers to persist.
     * @param flt_basePrice Base price of product without any surcharge.
     * @param flt_unitPrice Final price per unit, including any surcharge.
     * @param str_name Name that shall be stored along the cart item.
     * @param str_description Description that shall be stored along the cart item.
     * @param str_previewImage Path to preview image (might be unavailable).
     *
     * @return Id of the newly created cart item.
     */
    public static long insertCartItem(SQLiteDatabase obj_db, Product obj_product, float flt_basePrice, float flt_unitPrice, String str_name, String str_description, String str_previewImage) {
        // The item is attached to the newest active cart; with no active cart the subquery yields
        // NULL for CART_ID. Both unit and final price start at flt_unitPrice; setCartItemQuantity
        // and updateCartItem later derive the final price from quantity.
        SQLiteStatement obj_statement = obj_db.compileStatement(
                                            "INSERT INTO pso_cartitems(" +
                                            "CART_ID, PRODUCT_ID, CARTITEM_NAME, CARTITEM_DESC, CARTITEM_PREVIEWIMAGE, CARTITEM_BASEPRICE, CARTITEM_UNITPRICE, CARTITEM_FINALPRICE "
                                            + ") VALUES ("
                                            + " ( SELECT _id FROM pso_cart WHERE CART_STATUS = '000' ORDER BY _id DESC LIMIT 1 ), "
                                            + quote( obj_product.str_aliaskey ) + ", " + quote( str_name ) + ", " + quote( str_description ) + ", " + quote( str_previewImage ) + ", " + flt_basePrice + ", " + flt_unitPrice + ", " + flt_unitPrice
                                            + ") ");
        long int_cartItemId;

        // The item row, its features and all print areas with layers are written in one
        // transaction. A failure anywhere leaves no partial cart item.
        obj_db.beginTransaction();
        try {
            // persist product
            int_cartItemId = obj_statement.executeInsert();

            // persist features
            for ( FeatureMeta obj_feature: obj_product.obj_features.values() ) {
                insertUpdateFeature( obj_db, int_cartItemId, obj_feature );
            }

            // persist print areas (and child layers too)
            for ( PrintAreaMeta obj_printArea: obj_product ) {
                insertUpdatePrintArea( obj_db, int_cartItemId, obj_printArea );
            }

            obj_db.setTransactionSuccessful();

        } finally {
            obj_statement.close();
            obj_db.endTransaction();
        }

        // Only assigned inside the try block; if executeInsert throws, the exception leaves before
        // this line.
        return int_cartItemId;
     }

    protected static void insertUpdateFeature(SQLiteDatabase obj_db, long int_cartItemId, FeatureMeta obj_feature) {
        // REPLACE deletes a row that conflicts with a unique constraint of the table, then
        // inserts. Without such a constraint it behaves as a plain insert.
        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO pso_features( " +
                                                                    "CARTITEM_ID, FEATURE_NAME, FEATURE_VALUE, FEATURE_EXTRACHARGE " +
                                                                ") VALUES ( "
                                                                + int_cartItemId + ", "
                                                                + quote( obj_feature.str_name ) + ", "
                                                                + quote( obj_feature.str_value ) + ", "
                                                                + obj_feature.flt_extraCharge
                                                                + ") ");
        try {
            obj_statement.executeInsert();
        } finally {
            obj_statement.close();
        }
    }

    /**
     * Used both for new items and in updateCartItem; each call inserts a new print area row and
     * writes its layers and definitions under the returned ID.
     */
    protected static void insertUpdatePrintArea(SQLiteDatabase obj_db, long int_cartItemId, PrintAreaMeta obj_printArea) {
        String str_bgColor = hex( obj_printArea.int_bgColor );

        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO `pso_printareas`( "
                                                                    + "CARTITEM_ID, PRINTAREA_NAME, PRINTAREA_WIDTH, PRINTAREA_HEIGHT, PRINTAREA_BGCOLOR "
                                                                + ") VALUES ( "
                                                                + int_cartItemId + ", "
                                                                + quote( obj_printArea.str_name ) + ", "
                                                                + "'" + obj_printArea.int_width + "', "
                                                                + obj_printArea.int_height + ", "
                                                                + "'" + str_bgColor + "'"
                                                                + ") ");
        try {
            long int_printAreaId = obj_statement.executeInsert();

            // Persist layers
            for ( LayerMeta obj_layer: obj_printArea ) {
                // Overloads are chosen at compile time, so cast to the concrete layer type to call the matching insertUpdateLayer().
                switch (obj_layer.getType()) {
                    case Scene7Template:
                        insertUpdateLayer( obj_db, int_printAreaId, (Scene7TemplateMeta) obj_layer );
                        break;
                    case CustomerImage:
                        insertUpdateLayer( obj_db, int_printAreaId, (CustomerImageMeta) obj_layer );
                        break;
                    case Image:
                        insertUpdateLayer( obj_db, int_printAreaId, (ImageMeta) obj_layer );
                        break;
                    case Text:
                        insertUpdateLayer( obj_db, int_printAreaId, (TextMeta) obj_layer );
                        break;
                }
            }

            // Store definitions
            Map<String,String> obj_templateVars = obj_printArea.getDefinitionMap();
            if ( obj_templateVars.size() > 0 ) {
                // One ContentValues is reused. PRINTAREA_ID is set once, while key and value are
                // overwritten before each insert, so every definition becomes its own row.
                ContentValues obj_values = new ContentValues();
                obj_values.put( "PRINTAREA_ID", int_printAreaId );

                for ( String str_key: obj_templateVars.keySet() ) {
                    obj_values.put( "PRINTAREADEF_KEY", str_key );
                    obj_values.put( "PRINTAREADEF_VALUE", obj_templateVars.get( str_key ) );
                    obj_db.insert( "pso_printareadefs", null, obj_values );
                }
            }
        } finally {
            obj_statement.close();
        }
    }

    /**
     * A null value becomes the bare SQL keyword null, so the column gets NULL rather than the text
     * 'null' that quote() would write.
     */
    protected static String valueOf(Long val) {
        return val == null ? "null" : String.valueOf(val);
    }

    protected static String valueOf(Integer val) {
        return val == null ? "null" : String.valueOf(val);
    }

    protected static String valueOf(Float val) {
        return val == null ? "null" : String.valueOf(val);
    }

    /**
     * Quotes a value as SQL string literal with escaped quotes; null is written as 'null'.
     */
    protected static String quote(String val) {
        return DatabaseUtils.sqlEscapeString( String.valueOf( val ) );
    }

    protected static String hex(int val) {
        // Keeps only the low 24 RGB bits and forces exactly six hex digits. The 0x1000000 bit
        // guarantees seven digits, and the first is dropped. Example: 0xFF00000A masks to
        // 0x00000A, becomes 0x100000A ("100000a"), and yields "0x00000a". Alpha is never stored.
        return "0x" + Integer.toHexString(0xFFFFFF & val | 0x1000000).substring(1);
    }

    protected final static long insertUpdateLayer(SQLiteDatabase obj_db, long int_printAreaId, LayerMeta obj_layer) {
        // This base row's ID becomes the _id of the subtype rows. A customer image layer thus has
        // rows in pso_layers, pso_imagelayers and pso_customerimagelayers sharing one _id.
        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO `pso_layers`( "
                                                                    + "PRINTAREA_ID, LAYER_ZINDEX, LAYER_X, LAYER_Y, LAYER_WIDTH, LAYER_HEIGHT, LAYER_ROTATION "
                                                                + ") VALUES ( "
                                                                + int_printAreaId + ", "
                                                                + obj_layer.zIndex() + ", "
                                                                + valueOf( obj_layer.int_x ) + ", "
                                                                + valueOf( obj_layer.int_y ) + ", "
                                                                + valueOf( obj_layer.int_width ) + ", "
                                                                + valueOf( obj_layer.int_height ) + ", "
                                                                + valueOf( obj_layer.int_rotation ) + " "
                                                                + ") ");
        try {
            return obj_statement.executeInsert();
        } finally {
            obj_statement.close();
        }
    }

    /**
     * Written quoted as '1' or '0'; getInt reads these back as numbers, and callers test > 0.
     */
    protected static String valueOf(boolean val) {
        return val ? "1" : "0";
    }

    protected static long insertUpdateLayer(SQLiteDatabase obj_db, long int_printAreaId, TextMeta obj_layer) {
        long int_layerId = insertUpdateLayer( obj_db, int_printAreaId, (LayerMeta) obj_layer );
        // Masking with 0xf also drops the relative-direction flag of START and END. Gravity.START
        // (0x00800003) masks to 3 and is stored as "left", Gravity.END (0x00800005) masks to 5 and
        // is stored as "right", and Gravity.CENTER (0x11) masks to 1 and is stored as "center".
        String str_gravity;
        // only the low gravity bits decide the horizontal alignment
        switch ( obj_layer.int_align & 0xf ) {
            case Gravity.CENTER_HORIZONTAL:
                str_gravity = "center";
                break;
            case Gravity.RIGHT:
                str_gravity = "right";
                break;
            default:
                str_gravity = "left";
        }

        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO `pso_textlayers`( "
                                                                    + "_id, "
                                                                    + "TEXTLAYER_SIZE, TEXTLAYER_LEADING, TEXTLAYER_ASCENT, TEXTLAYER_DESCENT, TEXTLAYER_OUTLINECOLOR, TEXTLAYER_COLOR, "
                                                                    + "TEXTLAYER_ALIGN, TEXTLAYER_FONT, TEXTLAYER_BOLD, TEXTLAYER_ITALIC, TEXTLAYER_TEXT, TEXTLAYER_GUTTER "
                                                                + ") VALUES ( "
                                                                + int_layerId + ", "
                                                                + obj_layer.int_fontSize + ", "
                                                                + obj_layer.int_leading + ", "
                                                                + obj_layer.int_ascent + ", "
                                                                + obj_layer.int_descent + ", "
                                                                + "'" + hex( obj_layer.int_outlineColor ) + "', "
                                                                + "'" + hex( obj_layer.int_color ) + "', "
                                                                + "'" + str_gravity + "', "
                                                                + quote( obj_layer.str_fontFamily ) + ", "
                                                                + "'" + valueOf( obj_layer.is_bold ) + "', "
                                                                + "'" + valueOf( obj_layer.is_italic ) + "', "
                                                                + "?, "
                                                                + obj_layer.int_gutter + " "
                                                                + ") ");

        try {
            // The text is bound rather than concatenated, so quotes in user text need no escaping.
            // bindString throws IllegalArgumentException on null, so str_text must be set.
            obj_statement.bindString( 1, obj_layer.str_text );
            obj_statement.executeInsert();
        } finally {
            obj_statement.close();
        }

        return int_layerId;
    }

    protected static long insertUpdateLayer(SQLiteDatabase obj_db, long int_printAreaId, ImageMeta obj_layer) {
        // Casting to LayerMeta selects the base overload, so the pso_layers row is written before
        // the image row that reuses its ID.
        long int_layerId = insertUpdateLayer( obj_db, int_printAreaId, (LayerMeta) obj_layer );

        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO `pso_imagelayers`( "
                                                                    + "_id, "
                                                                    + "IMAGELAYER_ALIASKEY, IMAGELAYER_DRIVERNAME, IMAGELAYER_SOURCEX, IMAGELAYER_SOURCEY, IMAGELAYER_SOURCEWIDTH, "
                                                                    + "IMAGELAYER_SOURCEHEIGHT, IMAGELAYER_SOURCEROTATION "
                                                                + ") VALUES ( "
                                                                + int_layerId + ", "
                                                                + quote( obj_layer.str_aliaskey ) + ", "
                                                                + quote( obj_layer.str_drivername ) + ", "
                                                                + valueOf( obj_layer.flt_sourceX ) + ", "
                                                                + valueOf( obj_layer.flt_sourceY ) + ", "
                                                                + valueOf( obj_layer.flt_sourceWidth ) + ", "
                                                                + valueOf( obj_layer.flt_sourceHeight ) + ", "
                                                                + valueOf( obj_layer.int_sourceRotation ) + " "
                                                                + ") ");
        try {
            obj_statement.executeInsert();
        } finally {
            obj_statement.close();
        }

        return int_layerId;
    }

    protected static long insertUpdateLayer(SQLiteDatabase obj_db, long int_printAreaId, CustomerImageMeta obj_layer) {
        // Casting to ImageMeta first writes the pso_layers and pso_imagelayers rows, then the URI
        // row under the same ID.
        long int_layerId = insertUpdateLayer( obj_db, int_printAreaId, (ImageMeta) obj_layer );

        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO `pso_customerimagelayers`( _id, CUSTOMERIMAGELAYER_URI ) VALUES ( " + int_layerId + ", ? )");

        try {
            // Bound as a parameter; obj_uri must be non-null or toString() throws before the
            // insert.
            obj_statement.bindString( 1, obj_layer.obj_uri.toString() );
            obj_statement.executeInsert();
        } finally {
            obj_statement.close();
        }

        return int_layerId;
    }

    protected static long insertUpdateLayer(SQLiteDatabase obj_db, long int_printAreaId, Scene7TemplateMeta obj_layer) {
        // Like customer images, a template layer is stored as an image layer first and then gets
        // its template alias key under the same ID.
        long int_layerId = insertUpdateLayer( obj_db, int_printAreaId, (ImageMeta) obj_layer );

        SQLiteStatement obj_statement = obj_db.compileStatement("REPLACE INTO `pso_scene7templatelayers`( _id, SCENE7TEMPLATELAYER_ALIASKEY ) VALUES ( " + int_layerId + ", ? )");

        try {
            // bindString rejects null, so a template layer needs a template alias key.
            obj_statement.bindString( 1, obj_layer.str_templateAliaskey );
            obj_statement.executeInsert();

            Map<String,String> obj_templateVars = obj_layer.getTemplateVarMap();
            if ( obj_templateVars.size() > 0 ) {
                // As with print area definitions, one ContentValues is reused:
                // SCENE7TEMPLATELAYER_ID stays, and key and value change per insert.
                ContentValues obj_values = new ContentValues();
                obj_values.put( "SCENE7TEMPLATELAYER_ID", int_layerId );

                for ( String str_key: obj_templateVars.keySet() ) {
                    obj_values.put( "SCENE7TEMPLATEPARAM_KEY", str_key );
                    obj_values.put( "SCENE7TEMPLATEPARAM_VALUE", obj_templateVars.get( str_key ) );
                    obj_db.insert( "pso_scene7templateparams", null, obj_values );
                }
            }
        } finally {
            obj_statement.close();
        }

        return int_layerId;
    }

    /**
     * Update a cart item's token.
     *
     * @param obj_db Database reference.
     * @param int_cartItemId ID of the cart item's entry.
     * @param str_cartItemUUID new token.
     */
    public static void setCartItemUUID(SQLiteDatabase obj_db, long int_cartItemId, String str_cartItemUUID) {
        obj_db.execSQL(
            "UPDATE pso_cartitems SET CARTITEM_TOKEN = " + quote( str_cartItemUUID ) + " WHERE _id = " + int_cartItemId
        );
    }

    /**
     * Update a cart item's "outofstock" flag.
     *
     * @param obj_db Database reference.
     * @param int_cartItemId ID of the cart item's entry.
     * @param is_outOfStock Is the item out of stock or not?
     */
    public static void setCartItemOutOfStock(SQLiteDatabase obj_db, long int_cartItemId, boolean is_outOfStock) {
        obj_db.execSQL( "UPDATE pso_cartitems SET CARTITEM_OUTOFSTOCK = " + (is_outOfStock ? "1 " : "0 ") +
                        "WHERE " + BaseColumns._ID + " = " + int_cartItemId
        );
    }

    /**
     * Updates a cart item details after getting new prices and qty from calling/syncing the cart
     *
     * @param obj_db Database reference.
     * @param str_itemToken The item token
     * @param flt_unitPrice new unit price
     * @param flt_finalPrice new final price
     * @param int_quantity new quantity
     * @param is_outOfStock Is the item out of stock or not?
     */
    public static void setCartItemDetails(SQLiteDatabase obj_db, String str_itemToken, float flt_unitPrice, float flt_finalPrice, int int_quantity, boolean is_outOfStock) {
        // Matches by token, not by row ID. A null token binds as NULL and "= NULL" is never true,
        // so nothing is updated. CARTITEM_ISMODIFIED is left as it is, since these values come
        // from the backend.
        obj_db.execSQL( "UPDATE pso_cartitems SET "
                        + "CARTITEM_OUTOFSTOCK = " + (is_outOfStock ? "1" : "0") + ", "
                        + "CARTITEM_UNITPRICE" + " = " + flt_unitPrice + ", "
                        + "CARTITEM_FINALPRICE" + " = " + flt_finalPrice + ", "
                        + "CARTITEM_QUANTITY" + " = " + int_quantity + " "
                        + "WHERE "
                        + "CARTITEM_TOKEN" + " = ?",
                        new String[]{
                            str_itemToken
                        }
        );
    }

    /**
     * Call this after successfully syncing a cart item data. Assumes it was already existing for sure.
     *
     * @param obj_db Database reference.
     * @param int_cartItemId ID of the cart item's entry.
     */
    public static void setCartItemSynced(SQLiteDatabase obj_db, long int_cartItemId) {
        obj_db.execSQL( "UPDATE pso_cartitems SET CARTITEM_ISMODIFIED = 0, CARTITEM_SYNCED = DATETIME('now') WHERE _id = " + int_cartItemId );
    }

    /**
     * Set item as deleted on cart item, so that it should not be considered anymore. Makes only sense if the item was already synced with the backend.
     *
     * @param obj_db Database reference.
     * @param int_cartItemId ID of the cart item's entry.
     */
    public static void markCartItem4delete(SQLiteDatabase obj_db, long int_cartItemId) {
        // Soft delete: the row stays, flagged as modified, so a later sync can report the
        // deletion. The active-cart listing and recalcItemPrice skip rows with CARTITEM_ISDELETED
        // = 1.
        obj_db.execSQL( "UPDATE pso_cartitems SET CARTITEM_ISDELETED = 1, CARTITEM_ISMODIFIED = 1, CARTITEM_MODIFIED = DATETIME('now') WHERE _id = ?",
                        new String[]{String.valueOf( int_cartItemId )}
        );
    }

    /**
     * Recalc cart's item price data. Should be called on manually modifying this values in the db, to keep it up to date.
     *
     * @param obj_db Database reference.
     */
    public static void recalcItemPrice(SQLiteDatabase obj_db) {
        // Sums final prices of non-deleted items of the active cart; ifnull gives 0 for a cart
        // without items. Items of 7.5 and 2.0 plus a deleted 5.0 give 9.5. Shipping and final
        // price are not touched.
        obj_db.execSQL( "UPDATE pso_cart SET CART_ITEMPRICE = ( SELECT ifnull( SUM(`CARTITEM_FINALPRICE`), 0 ) FROM `pso_cartitems` WHERE `CARTITEM_ISDELETED` = 0 AND `CART_ID` = `pso_cart`.`_id` ) " +
                        " WHERE " + "CART_STATUS" + " = '000'"
        );
    }

    /**
     * Get Current cart prices. Prices are 0 if cart hasn't processed a sync/call yet.
     *
     * @param obj_db Database reference.
     * @return Array with item price, shipping price and final price.
     */
    public static float[] getCartPrices(SQLiteDatabase obj_db) {
        return getCartPrices( obj_db, null );
    }

    /**
     * Get cart prices. Prices are 0 if cart hasn't processed a sync/call yet.
     *
     * @param obj_db Database reference.
     * @param str_invoiceNumber Invoice number to fetch data for, if null, the currently active cart is used.
     * @return Array with item price, shipping price and final price.
     */
    public static float[] getCartPrices(SQLiteDatabase obj_db, String str_invoiceNumber) {
        // Java zero-initialises the array, so all three prices stay 0 when no cart row matches.
        float[] obj_result = new float[3];

        String str_sql;

        if ( str_invoiceNumber == null ) {
            str_sql = "SELECT `CART_ITEMPRICE`,`CART_SHIPPINGCHARGES`,`CART_FINALPRICE` FROM pso_cart WHERE CART_STATUS = '000'";
        } else {
            str_sql = "SELECT `CART_ITEMPRICE`,`CART_SHIPPINGCHARGES`,`CART_FINALPRICE` FROM pso_cart WHERE CART_INVOICENUMBER = " + quote( str_invoiceNumber );
        }

        Cursor obj_priceCursor = obj_db.rawQuery( str_sql, null );

        if ( obj_priceCursor != null ) {
            if ( obj_priceCursor.moveToFirst() ) {
                obj_result[0] = obj_priceCursor.getFloat( 0 );
                obj_result[1] = obj_priceCursor.getFloat( 1 );
                obj_result[2] = obj_priceCursor.getFloat( 2 );
            }

            obj_priceCursor.close();
        }

        return obj_result;
    }

    /**
     * Delete an item from cart.
     * Assumes that the item is "not uploaded" to the backend. If it's uploaded and need to be deleted use
     * {@link #markCartItem4delete(SQLiteDatabase, long)}.
     *
     * @param obj_db Database reference.
     * @param int_cartItemId ID of the cart item's entry.
     */
    public static void deleteCartItem(SQLiteDatabase obj_db, long int_cartItemId) {
        // Removes only the pso_cartitems row; nothing flags the deletion for a later sync.
        obj_db.delete( "pso_cartitems", "_id = ?", new String[]{String.valueOf( int_cartItemId )} );
    }

    /**
     * Updates data for given cart item.
     *
     * @param obj_db Database reference.
     * @param int_cartItemId The cart item to update.
     * @param obj_product The Product Object to store along.
     * @param flt_unitPrice New unit price.
     * @param str_previewImage Path to preview image.
     */
    public static void updateCartItem(SQLiteDatabase obj_db, long int_cartItemId, Product obj_product, float flt_unitPrice, String str_previewImage) {
        obj_db.beginTransaction();
        try {
            // The final price is computed in SQL from the stored quantity: quantity 3 at unit
            // price 2.5 gives 7.5. Feature and print area rows are rewritten in the same
            // transaction.
            obj_db.execSQL( "UPDATE pso_cartitems SET "
                            + "CARTITEM_UNITPRICE = " + flt_unitPrice + ", "
                            + "CARTITEM_FINALPRICE = CARTITEM_QUANTITY * " + flt_unitPrice + ", "
                            + "CARTITEM_PREVIEWIMAGE = ?, "
                            + "CARTITEM_ISMODIFIED = 1, CARTITEM_MODIFIED = DATETIME('now') "
                            + "WHERE _id = " + int_cartItemId,
                            new String[]{str_previewImage}
            );

            for ( FeatureMeta obj_feature: obj_product.obj_features.values() ) {
                insertUpdateFeature( obj_db, int_cartItemId, obj_feature );
            }

            // persist print areas (and child layers too)
            for ( PrintAreaMeta obj_printArea: obj_product ) {
                insertUpdatePrintArea( obj_db, int_cartItemId, obj_printArea );
            }

            obj_db.setTransactionSuccessful();
        } finally {
            obj_db.endTransaction();
        }
    }

    /**
     * Sets a new quantity to a given cart item.
     * CAUTION: This function assumes the quantity actually has changed!
     *
     * @param obj_db Database reference.
     * @param int_cartItemId The cart item's ID.
     * @param int_quantity The new quantity.
     * @param flt_unitPrice The item's unit price.
     */
    public static void setCartItemQuantity(SQLiteDatabase obj_db, long int_cartItemId, int int_quantity, float flt_unitPrice) {
        // Computed in float before writing: quantity 2 at 4.5 is written as 9.0. The item is
        // always flagged modified, whether or not the values differ.
        float flt_totalPrice = int_quantity * flt_unitPrice;

        String str_sql = "UPDATE pso_cartitems SET "
                         + "CARTITEM_QUANTITY = " + int_quantity + ", "
                         + "CARTITEM_UNITPRICE = " + flt_unitPrice + ", "
                         + "CARTITEM_FINALPRICE = " + flt_totalPrice + ", "
                         + "CARTITEM_ISMODIFIED = 1, CARTITEM_MODIFIED = DATETIME('now') "
                         + "WHERE _id = " + int_cartItemId;

        obj_db.execSQL( str_sql );
    }

    /**
     * Add a Payment type to select from.
     *
     * @param obj_db Db reference.
     * @param str_code ID of the new entry.
     * @param str_name The payment type's name.
     * @param flt_surcharge The payment type's surcharge.
     */
    public static void addPaymentType(SQLiteDatabase obj_db, String str_code, String str_name, float flt_surcharge)
    {
        ContentValues obj_values = new ContentValues();

        obj_values.put( "_id", str_code );
        obj_values.put( "APM_NAME", str_name );
        obj_values.put( "APM_SURCHARGE", flt_surcharge );

        // _id is the payment code; inserting an existing code makes insert() return -1 instead of
        // throwing.
        obj_db.insert( "pso_acceptedpaymentmethods", "`_id`, `APM_NAME`, `APM_SURCHARGE`", obj_values );
    }

    /**
     * Add a country to the list of valid shipping countries.
     *
     * @param obj_db Db reference.
     * @param str_code ISO country Code(in two-letter format).
     * @param str_name Name of the country.
     */
    public static void addValidCountry(SQLiteDatabase obj_db, String str_code, String str_name)
    {
        ContentValues obj_values = new ContentValues();

        obj_values.put( "_id", str_code );
        obj_values.put( "VALIDCOUNTRIES_NAME", str_name );

        // _id is the country code; a code already present makes insert() return -1.
        obj_db.insert( "pso_validcountries", "`_id`, `VALIDCOUNTRIES_NAME`", obj_values );
    }

    /**
     * Updates the image layers of the active cart that use the given image and marks their cart items as modified.
     *
     * @param obj_db Db reference.
     * @param str_imageUri sha2 checksum in uri form.
     * @param str_aliaskey imageserver's aliaskey for synced item.
     * @param str_drivername the driver name for the uploaded data.
     */
    public static void updateCustomerImageLayerData(SQLiteDatabase obj_db, String str_imageUri, String str_aliaskey, String str_drivername)
    {
        // Only layers of the active cart showing this image URI whose alias key or driver name
        // differ are selected. Layers already up to date are skipped, and their items are not
        // marked modified. insertUpdateLayer stores a missing alias key as the text 'null', so the
        // <> test still selects such layers.
        Cursor obj_layers =
            obj_db.rawQuery(
                    "SELECT `vpso_customerimagelayerscomplete`.`_id`, `CARTITEM_ID` FROM vpso_customerimagelayerscomplete" +
                    " LEFT JOIN pso_printareas ON ( `pso_printareas`.`_id` = `PRINTAREA_ID` )" +
                    " LEFT JOIN pso_cartitems ON ( `pso_cartitems`.`_id` = `CARTITEM_ID` )" +
                    " WHERE CART_ID = ( SELECT _id FROM pso_cart WHERE CART_STATUS = '000' ORDER BY _id DESC LIMIT 1 )" +
                    " AND ( `IMAGELAYER_ALIASKEY` <> ? OR `IMAGELAYER_DRIVERNAME` <> ?)" +
                    " AND `CUSTOMERIMAGELAYER_URI` = ? ",
                    new String[]{
                        str_aliaskey,
                        str_drivername,
                        str_imageUri
                    }
            );
        if (obj_layers != null) {
            // 1. update image layers
            while (obj_layers.moveToNext()) {
                ContentValues obj_values = new ContentValues();
                obj_values.put( "IMAGELAYER_ALIASKEY", str_aliaskey );
                obj_values.put( "IMAGELAYER_DRIVERNAME", str_drivername );

                // Column 0 is the layer ID shared by all layer tables, so the image layer row is
                // updated directly by it.
                obj_db.update( "pso_imagelayers", obj_values, "`_id` = ?", new String[]{ obj_layers.getString(0) } );
                // 2. touch cart item
                obj_db.execSQL( "UPDATE pso_cartitems SET CARTITEM_ISMODIFIED = 1, CARTITEM_MODIFIED = DATETIME('now') WHERE _id = ?",
                                new String[]{
                                    obj_layers.getString( 1 )
                                }
                );
            }
            obj_layers.close();
        }
    }

    /**
     * Stores the image data (aliaskey and drivername) received from the backend and updates the customer image layers
     * of the active cart that use this image uri.
     *
     * @param obj_db Db reference.
     * @param obj_imageUri The image uri; its last path segment is the image's SHA-256 checksum.
     * @param str_aliaskey The alias key received from the backend.
     * @param str_drivername The driver name received from the backend.
     */
    public static void setImageData(SQLiteDatabase obj_db, Uri obj_imageUri, String str_aliaskey, String str_drivername) {
        // The image row is matched by its checksum, the URI's last path segment. It is updated
        // before the layers so both hold the same alias key and driver name afterwards.
        obj_db.execSQL( "UPDATE `pso_images` SET `IMAGE_ALIASKEY` = ?, `IMAGE_DRIVERNAME` = ?, `IMAGE_UPLOADED` = DATETIME('now') WHERE IMAGE_SHA256CHECKSUM = ?",
                        new String[]{
                            str_aliaskey,
                            str_drivername,
                            obj_imageUri.getLastPathSegment()
                        }
        );
        updateCustomerImageLayerData( obj_db, obj_imageUri.toString(), str_aliaskey, str_drivername );
    }
}
