/*
 * Builds and opens the SQLite catalog database holding products, product groups, their top-level
 * ordering, list categories, templates with their image and text slots, and images. One shared
 * helper comes from a synchronized lazy accessor. The first database request on it runs onCreate,
 * which executes the SQL strings from CreateStatements in a fixed order. Tables are linked mostly
 * through text alias-key columns with cascading deletes and updates. Foreign key enforcement is
 * switched on each time a connection opens, and that is what makes those cascades act.
 */
package com.fendedex.designer.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;

/**
 * As a SQLiteOpenHelper, the file is created or opened only when a caller first asks for a
 * readable or writable database, not when the object is built.
 */
public class CatalogDatabase extends SQLiteOpenHelper {
	
    private static final String DATABASE_NAME = "catalog.db";
    
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * existing databases run onUpgrade instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    
    /**
     * The one helper shared by all callers; it stays null until the first getInstance call.
     */
    private static CatalogDatabase obj_instance;
    
    /**
     * Synchronized so that two threads calling at once cannot each build a helper with its own
     * connection to the same file. It returns the base SQLiteOpenHelper type.
     */
    public static synchronized SQLiteOpenHelper getInstance(Context context){
		
		if ( obj_instance == null ) {
			
			// Keeps the application context, because the helper lives as long as the process and
			// must not hold a short-lived component such as an activity.
			obj_instance = new CatalogDatabase(context.getApplicationContext());
		}
		
		return obj_instance;
	}
    
    

    /**
     * Private, so instances come only from getInstance.
     */
    private CatalogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


	/**
     * Names of the catalog tables.
     */
    interface Tables {
    	String PRODUCTGROUPS              = "pso_productgroups";
    	String PRODUCTS                   = "pso_products";
    	String PRODUCTS2PRODUCTGROUPS     = "pso_product2productgroups";
    	String PRODUCTORDER               = "pso_productorder";
    	String LISTCATEGORIES             = "pso_listcategories";
    	String TEMPLATES                  = "pso_templates";
    	String TEMPLATES_2_LISTCATEGORIES = "pso_template2listcategories";
    	String TEMPLATE_IMAGE_CONFIGS     = "pso_templateimageconfigs";
    	String TEMPLATE_TEXT_CONFIGS      = "pso_templatetextconfigs";
    	String IMAGES                     = "pso_images";
    }

    /**
     * Names of the two read-only views built from the product tables below.
     */
    interface Views {
    	String PRODUCTGROUPDETAILS = "vpso_productgroupdetails";
    	String PRODUCTORDERDETAILS = "vpso_productorderdetails";
    }


    /**
     * SQL statements that create the catalog schema.
     */
    interface CreateStatements {
    	 
        /**
         * PRODUCT_ALIASKEY must stay UNIQUE because other tables' foreign keys point at it, and
         * SQLite requires a parent key to have a unique index. PRODUCT_READY4SHIPMENT has no
         * default, so every insert must supply it. Each timestamp default is the current Unix time
         * in whole seconds times 1000. For example, 1234 seconds becomes 1234000 milliseconds, so
         * the last three digits are always zero.
         */
        String PRODUCTS =
            "CREATE TABLE `" + Tables.PRODUCTS + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`PRODUCT_ALIASKEY` VARCHAR(50) UNIQUE NOT NULL DEFAULT('')," +
                "`PRODUCT_BASEPRICE` REAL NOT NULL DEFAULT(0.00),"             +
                "`PRODUCT_READY4SHIPMENT` INTEGER NOT NULL,"                        +
                "`PRODUCT_STATUS` VARCHAR(3) NOT NULL DEFAULT('000')," +
                "`PRODUCT_LABEL` VARCHAR(100) NOT NULL DEFAULT('')," +
                "`PRODUCT_HASEXTRACHARGEFEATURES` INTEGER NOT NULL DEFAULT(0),"             +
                "`PRODUCT_DELIVERABLESTATUS` VARCHAR(3) NOT NULL DEFAULT('000'),"      +
                "`PRODUCT_CREATED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000),"          +
                "`PRODUCT_MODIFIED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000),"          +
                "`PRODUCT_SYNCED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)"          +

             ");";

        /**
         * The alias key and the label are both unique, so two groups can share neither. The alias
         * key is the column the link table and the order view join on.
         */
        String PRODUCTGROUPS =
            "CREATE TABLE `" + Tables.PRODUCTGROUPS + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`PRODUCTGROUP_ALIASKEY` VARCHAR(50) NOT NULL DEFAULT('') UNIQUE," +
                "`PRODUCTGROUP_LABEL` VARCHAR(100) NOT NULL DEFAULT('') UNIQUE" +

             ");";

        /**
         * Links products to groups by alias key. Changing a parent's alias key updates these rows,
         * and deleting either parent deletes them. The two-column UNIQUE lets each position in a
         * group be taken only once, so a second product at position 3 of the same group fails. The
         * same product can still sit in one group at two different positions.
         */
        String PRODUCTS2PRODUCTGROUPS =
            "CREATE TABLE `" + Tables.PRODUCTS2PRODUCTGROUPS + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +

                "`PRODUCTGROUP_ALIASKEY` VARCHAR(50) NOT NULL DEFAULT('') REFERENCES `" +Tables.PRODUCTGROUPS+ "`(`PRODUCTGROUP_ALIASKEY`) ON DELETE CASCADE ON UPDATE CASCADE," +
                "`PRODUCT_ALIASKEY` VARCHAR(50) NOT NULL DEFAULT('') REFERENCES `" +Tables.PRODUCTS+ "`(`PRODUCT_ALIASKEY`) ON DELETE CASCADE ON UPDATE CASCADE," +
                "`PRODUCT2PRODUCTGROUPS_POSITION` INTEGER NOT NULL,"+

                " UNIQUE ( `PRODUCTGROUP_ALIASKEY`, `PRODUCT_ALIASKEY`, `PRODUCT2PRODUCTGROUPS_POSITION` ),"   +
                " UNIQUE ( `PRODUCTGROUP_ALIASKEY`, `PRODUCT2PRODUCTGROUPS_POSITION`)"   +

            ");";

        /**
         * Returns one row per product-group link, plus one row for each product with no link,
         * because the LEFT JOIN starts from products. For an unlinked product, every link-table
         * column is null, and its null position sorts first in ascending order.
         */
        String PRODUCTGROUPDETAILS =
            "CREATE VIEW `" + Views.PRODUCTGROUPDETAILS + "` AS "+
                    " SELECT " +
                        "`"+Tables.PRODUCTS2PRODUCTGROUPS+"`.*, "+
                        "`PRODUCT_HASEXTRACHARGEFEATURES` AS `PRODUCTGROUPDETAILS_ISPRICEVARIABLE`, "+
                        "`PRODUCT_LABEL` AS `PRODUCTGROUPDETAILS_LABEL`, "+
                        "`PRODUCT_BASEPRICE` AS `PRODUCTGROUPDETAILS_PRICE` "+
                    "FROM `"+Tables.PRODUCTS+"` "+
                        "LEFT JOIN `"+Tables.PRODUCTS2PRODUCTGROUPS+"` USING ( `PRODUCT_ALIASKEY` )" +
                    "ORDER BY `PRODUCT2PRODUCTGROUPS_POSITION` ASC;";

        /**
         * PRODUCTORDER_POSITION is unique across the whole table, so two entries never share a
         * slot. The UNIQUE over alias key and type lets one alias key appear once as PRODUCT and
         * once as GROUP, but not twice with the same type. The CHECK rejects any other string,
         * including the empty default, so ITEM_TYPE must always be given.
         */
        String PRODUCTORDER =
            "CREATE TABLE `" + Tables.PRODUCTORDER + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +

                "`ITEM_ALIASKEY` VARCHAR(50) NOT NULL DEFAULT(''),"+
                "`ITEM_TYPE` VARCHAR(7) NOT NULL DEFAULT('') CHECK( `ITEM_TYPE` = 'PRODUCT' OR `ITEM_TYPE` = 'GROUP' ),"+
                "`PRODUCTORDER_POSITION` INTEGER NOT NULL UNIQUE,"+
                "`PRODUCTORDER_CREATED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`PRODUCTORDER_MODIFIED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`PRODUCTORDER_SYNCED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +

                " UNIQUE ( `ITEM_ALIASKEY`, `ITEM_TYPE` )" +

             ");";

        /**
         * Merges both item types into one ordered list. The first SELECT returns products placed
         * in the order table; its WHERE drops products with no order row, since their ITEM_TYPE is
         * null. The second SELECT returns one row per ordered group, with the group label, a
         * variable-price flag of 1, and the cheapest member's price. For example, members priced
         * 4.50 and 7.00 give 4.50. UNION removes duplicate rows, and the final ORDER BY sorts the
         * combined result by order position.
         */
        String PRODUCTORDERDETAILS =
            "CREATE VIEW `" + Views.PRODUCTORDERDETAILS + "` AS "+
                " SELECT `"+Tables.PRODUCTORDER+"`.*, " +
                    "`PRODUCT_HASEXTRACHARGEFEATURES` AS `PRODUCTORDERDETAILS_ISPRICEVARIABLE`, " +
                    "`PRODUCT_LABEL` AS `PRODUCTORDERDETAILS_LABEL`, " +
                    "`PRODUCT_BASEPRICE` AS `PRODUCTORDERDETAILS_PRICE` " +
                "FROM `"+Tables.PRODUCTS+"` " +
                    "LEFT JOIN `"+Tables.PRODUCTORDER+"` ON ( `PRODUCT_ALIASKEY` = `ITEM_ALIASKEY` ) " +
                "WHERE `ITEM_TYPE` = 'PRODUCT' " +
                "UNION " +
                " SELECT `"+Tables.PRODUCTORDER+"`.*, " +
                    "1 AS `PRODUCTORDERDETAILS_ISPRICEVARIABLE`, " +
                    "`PRODUCTGROUP_LABEL` AS `PRODUCTORDERDETAILS_LABEL`, " +
                    "MIN(`PRODUCT_BASEPRICE`) AS `PRODUCTORDERDETAILS_PRICE` " +
                "FROM `"+Tables.PRODUCTS+"` " +
                    "LEFT JOIN `"+Tables.PRODUCTS2PRODUCTGROUPS+"` USING (`PRODUCT_ALIASKEY`) " +
                    "LEFT JOIN `"+Tables.PRODUCTGROUPS+"` USING (`PRODUCTGROUP_ALIASKEY`) " +
                    "LEFT JOIN `"+Tables.PRODUCTORDER+"` ON ( `PRODUCTGROUP_ALIASKEY` = `ITEM_ALIASKEY` ) "+
                "WHERE `ITEM_TYPE` = 'GROUP' "+
                "GROUP BY `PRODUCTGROUP_ALIASKEY`" +
                "ORDER BY `PRODUCTORDER_POSITION` ASC;";

        /**
         * Each row ties a category alias key to one product, so several rows share a category key,
         * one per product. The UNIQUE over alias key and product allows each product only once per
         * category. Deleting the product removes its category rows.
         */
        String LISTCATEGORIES =
            "CREATE TABLE `" + Tables.LISTCATEGORIES + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`LISTCATEGORIE_ALIASKEY` VARCHAR(45) NOT NULL DEFAULT('')," +
                "`PRODUCT_ALIASKEY` VARCHAR(50) NOT NULL DEFAULT('') REFERENCES `"+Tables.PRODUCTS+"`(`PRODUCT_ALIASKEY`) ON DELETE CASCADE ON UPDATE CASCADE," +
                "`LISTCATEGORIE_POSITION` INTEGER NOT NULL," +
                "`LISTCATEGORIE_LABEL` VARCHAR(100) NOT NULL DEFAULT('')," +
                "`LISTCATEGORIE_ICON` VARCHAR(100) NOT NULL DEFAULT('')," +
                "`LISTCATEGORIE_CREATED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`LISTCATEGORIE_MODIFIED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`LISTCATEGORIE_SYNCED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000),"  +

                " UNIQUE ( `LISTCATEGORIE_ALIASKEY`, `PRODUCT_ALIASKEY`, `LISTCATEGORIE_POSITION` ),"   +
                " UNIQUE ( `LISTCATEGORIE_ALIASKEY`, `PRODUCT_ALIASKEY`)" +

            ");";

        /**
         * TEMPLATE_ALIASKEY is unique because the link, image-slot and text-slot tables reference
         * it. Overlay and background are the only nullable columns here. Width and height have no
         * default and must be given on insert. TEMPLATE_PREVIEWDIRTY starts at 1 for each new
         * template.
         */
        String TEMPLATES =
           "CREATE TABLE `" + Tables.TEMPLATES + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`TEMPLATE_ALIASKEY` VARCHAR(120) UNIQUE NOT NULL DEFAULT('')," +
                "`TEMPLATE_OVERLAY` VARCHAR(120),"      +
                "`TEMPLATE_BACKGROUND` VARCHAR(120),"      +
                "`TEMPLATE_WIDTH` INTEGER NOT NULL,"  +
                "`TEMPLATE_HEIGHT` INTEGER NOT NULL,"  +
                "`TEMPLATE_TYPE` VARCHAR(50) NOT NULL DEFAULT('scene7'),"  +
                "`TEMPLATE_PREVIEWDIRTY` INTEGER NOT NULL DEFAULT(1),"  +
                "`TEMPLATE_CREATED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`TEMPLATE_MODIFIED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`TEMPLATE_SYNCED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)"  +

            ");";

        /**
         * LISTCATEGORIE_ID names only the parent table, so SQLite matches it against that table's
         * primary key, _id, not an alias key. Deleting either the template or the category row
         * cascades here. The UNIQUE stops one template from being linked to the same category row
         * twice at the same position.
         */
        String TEMPLATES_2_LISTCATEGORIES =
           "CREATE TABLE `" + Tables.TEMPLATES_2_LISTCATEGORIES + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`TEMPLATE_ALIASKEY` VARCHAR(120) NOT NULL REFERENCES `"+Tables.TEMPLATES+"`(`TEMPLATE_ALIASKEY`) ON DELETE CASCADE ON UPDATE CASCADE," +
                "`LISTCATEGORIE_ID` INTEGER NOT NULL REFERENCES `"+Tables.LISTCATEGORIES+"` ON DELETE CASCADE ON UPDATE CASCADE," +
                "`TEMPLATE2LISTCATEGORIE_POSITION` INTEGER NOT NULL,"+

                "`TEMPLATE2LISTCATEGORIE_CREATED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`TEMPLATE2LISTCATEGORIE_MODIFIED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +
                "`TEMPLATE2LISTCATEGORIE_SYNCED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)," +

                "UNIQUE ( `TEMPLATE_ALIASKEY`, `TEMPLATE2LISTCATEGORIE_POSITION`, `LISTCATEGORIE_ID`)"+

            ");";

        /**
         * The CHECK keeps the stacking order at zero or above. The UNIQUE gives each slot of a
         * template its own layer, so two slots at z-index 0 on the same template make the second
         * insert fail.
         */
        String TEMPLATE_IMAGE_CONFIGS =
           "CREATE TABLE `" + Tables.TEMPLATE_IMAGE_CONFIGS + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`TEMPLATE_ALIASKEY` VARCHAR(120) NOT NULL REFERENCES `"+Tables.TEMPLATES+"`(`TEMPLATE_ALIASKEY`) ON DELETE CASCADE ON UPDATE CASCADE," +
                "`TEMPLATEIMAGECONFIG_X` INTEGER NOT NULL," +
                "`TEMPLATEIMAGECONFIG_Y` INTEGER NOT NULL," +
                "`TEMPLATEIMAGECONFIG_WIDTH` INTEGER NOT NULL," +
                "`TEMPLATEIMAGECONFIG_HEIGHT` INTEGER NOT NULL," +
                "`TEMPLATEIMAGECONFIG_ROTATION` INTEGER NOT NULL," +

                "`TEMPLATEIMAGECONFIG_ZINDEX` INTEGER NOT NULL CHECK( `TEMPLATEIMAGECONFIG_ZINDEX` >= 0 )," +

                " UNIQUE ( `TEMPLATE_ALIASKEY`, `TEMPLATEIMAGECONFIG_ZINDEX`)"+

            ");";

        /**
         * One template cannot define the same TEMPLATETEXTCONFIG_KEY twice, but different
         * templates may reuse a key. MAXCHARS defaults to 0 when it is not given.
         */
        String TEMPLATE_TEXT_CONFIGS =
           "CREATE TABLE `" + Tables.TEMPLATE_TEXT_CONFIGS + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`TEMPLATE_ALIASKEY` VARCHAR(120) NOT NULL REFERENCES `"+Tables.TEMPLATES+"`(`TEMPLATE_ALIASKEY`) ON DELETE CASCADE ON UPDATE CASCADE," +
                "`TEMPLATETEXTCONFIG_KEY` VARCHAR(45) NOT NULL DEFAULT('')," +
                "`TEMPLATETEXTCONFIG_VALUE` VARCHAR(100) NOT NULL DEFAULT('')," +
                "`TEMPLATETEXTCONFIG_LABEL` VARCHAR(100) NOT NULL DEFAULT('')," +
                " `TEMPLATETEXTCONFIG_MAXCHARS` INTEGER NOT NULL DEFAULT(0)," +

                " UNIQUE ( `TEMPLATE_ALIASKEY`, `TEMPLATETEXTCONFIG_KEY`)"+

            ");";

        /**
         * SIZE and DISPLAY_NAME use Android's OpenableColumns names, the standard columns for
         * describing openable content. The CHECKs let max width and height be zero or more.
         * Display name and alias key are each unique, and IMAGE_ISDIRTY starts at 1.
         */
        String IMAGES =
            "CREATE TABLE `" + Tables.IMAGES + "` ("+

                "`" + BaseColumns._ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+

                "`IMAGE_ALIASKEY` VARCHAR(100) NOT NULL DEFAULT('') UNIQUE,"   +
                "`IMAGE_MAXWIDTH` INTEGER NOT NULL DEFAULT(0) CHECK( `IMAGE_MAXWIDTH` > -1 ),"   +
                "`IMAGE_MAXHEIGHT` INTEGER NOT NULL DEFAULT(0) CHECK( `IMAGE_MAXHEIGHT` > -1 )," +
                "`IMAGE_ISDIRTY` INTEGER NOT NULL DEFAULT(1),"                                                              +
                "`" + OpenableColumns.SIZE + "` INTEGER NOT NULL DEFAULT(0),"                                                              +
                "`" + OpenableColumns.DISPLAY_NAME + "` VARCHAR(110) NOT NULL DEFAULT('') UNIQUE,"                                                 +
                "`IMAGE_CREATED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000),"                                  +
                "`IMAGE_SYNCED` INTEGER NOT NULL DEFAULT(strftime ('%s', 'now') * 1000)"                                   +

            ");";
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet, and runs it inside a
     * transaction, so a failing statement leaves nothing half-built. Each view is created after
     * every table it selects from, and each referencing table after its parents.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        db.execSQL( CreateStatements.IMAGES );
        db.execSQL( CreateStatements.PRODUCTS );
        db.execSQL( CreateStatements.PRODUCTGROUPS );
        db.execSQL( CreateStatements.PRODUCTS2PRODUCTGROUPS );
        db.execSQL( CreateStatements.PRODUCTGROUPDETAILS );
        db.execSQL( CreateStatements.PRODUCTORDER );
        db.execSQL( CreateStatements.PRODUCTORDERDETAILS );
        db.execSQL( CreateStatements.LISTCATEGORIES );
        db.execSQL( CreateStatements.TEMPLATES );
        db.execSQL( CreateStatements.TEMPLATE_IMAGE_CONFIGS );
        db.execSQL( CreateStatements.TEMPLATE_TEXT_CONFIGS );
        // Comes last because it refers to both TEMPLATES and LISTCATEGORIES.
        db.execSQL( CreateStatements.TEMPLATES_2_LISTCATEGORIES );
        
    }

    /**
     * Runs only when DATABASE_VERSION is higher than the version stored in an existing file, and
     * it receives both numbers.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// No migrations yet; foreign key enforcement is only switched off and on again
    	db.execSQL("PRAGMA foreign_keys=OFF");
    	
    	// Leaves enforcement in the same state that onOpen sets.
    	db.execSQL("PRAGMA foreign_keys=ON");
    	
    }
    
    /**
     * Runs on every open, after any onCreate or onUpgrade, so foreign keys are not enforced while
     * those build the schema. SQLite starts each new connection with enforcement off, so without
     * this call the REFERENCES checks and CASCADE clauses would not act.
     */
    @Override 
	public void onOpen(SQLiteDatabase db) {
	    super.onOpen(db);
	    // Enable foreign key constraints
	    db.execSQL("PRAGMA foreign_keys=ON");
	}

}
