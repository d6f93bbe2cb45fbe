/*
 * Holds the SQLite schema of the designer app as string constants: each class under Table gives a
 * table name, its column names and a CREATE TABLE statement built from those same names, and each
 * class under View does the same for a view. Carts own cart items, cart items own features and
 * print areas, print areas own layers, and text, image, customer-image and Scene7 template rows
 * reuse their parent's _id as a one-to-one subtype row. The views join that layer tree back
 * together, so the tables they read must exist before a view is queried.
 */
package com.fendedex.designer.database;

/**
 * Class DesignerAdapter
 * 
 * Contains definitions of database structure of the designer app.
 */
public final class DesignerAdapter {
	
	/**
	 * Package-private and empty; the class only carries static nested definitions, so an instance
	 * holds no state.
	 */
	DesignerAdapter () {}
	
	/**
	 * Static definitions of all tables and fields.
	 */
	public static final class Table {
		
		/**
		 * Definitions for table pso_validcountries.
		 */
		public static final class ValidCountries {
			
			/**
			 * Two-letter ids with a German default: an insert that names no columns yields the row
			 * ('DE', 'Deutschland'). The same 'DE' is the default of the invoice and shipping
			 * country columns of the cart table, although no foreign key links them.
			 */
			public static final String TABLE_NAME = "pso_validcountries";
			public static final String ID = "_id";
			/**
			 * SQLite does not enforce VARCHAR lengths, so the 30 in the statement below is a
			 * declared type only and longer names are stored as given.
			 */
			public static final String NAME = "VALIDCOUNTRIES_NAME";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` VARCHAR(2) PRIMARY KEY NOT NULL DEFAULT('DE'),"+
				    "`"+NAME+"` VARCHAR(30) NOT NULL DEFAULT('Deutschland')"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_acceptedpaymentmethods.
		 */
		public static final class AcceptedPaymentMethods {
			
			/**
			 * Payment methods keyed by a three-character id whose default 'vor' is also the
			 * default PAYMENTTYPE of a cart; no foreign key ties the two, so the match exists only
			 * by convention.
			 */
			public static final String TABLE_NAME = "pso_acceptedpaymentmethods";
			public static final String ID = "_id";
			public static final String NAME = "APM_NAME";
			/**
			 * Stored as REAL with default 0.00; when a cart is built from a method, the surcharge
			 * would presumably go into the cart's PAYMENTCHARGES, but nothing in these statements
			 * copies it there.
			 */
			public static final String SURCHARGE = "APM_SURCHARGE";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` VARCHAR(3) PRIMARY KEY NOT NULL DEFAULT('vor'),"+
				    "`"+NAME+"` VARCHAR(30) NOT NULL DEFAULT('Vorkasse/Überweisung'),"+
				    "`"+SURCHARGE+"` REAL NOT NULL DEFAULT(0.00)"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_images.
		 */
		public static final class Image {
			
			/**
			 * Image records with an autoincremented id; apart from ALIASKEY, DRIVERNAME and
			 * UPLOADED, every text column has an empty default that its own CHECK rejects, so an
			 * insert must supply SHA256CHECKSUM, FILENAME, MIMETYPE and URI explicitly or SQLite
			 * aborts it.
			 */
			public static final String TABLE_NAME = "pso_images";
			public static final String ID = "_id";
			/**
			 * URI is declared UNIQUE ON CONFLICT IGNORE: inserting a second row with a URI already
			 * present is silently skipped instead of raising a constraint error, so the caller
			 * sees no failure and the first row stays unchanged.
			 */
			public static final String URI = "IMAGE_URI";
			public static final String ALIASKEY = "IMAGE_ALIASKEY";
			public static final String DRIVERNAME = "IMAGE_DRIVERNAME";
			public static final String FILENAME = "IMAGE_FILENAME";
			public static final String MIMETYPE = "IMAGE_MIMETYPE";
			public static final String FILESIZE = "IMAGE_FILESIZE";
			/**
			 * The checksum column only accepts strings of exactly 64 characters, the length of a
			 * SHA-256 digest written in hex; a 63- or 65-character value fails the CHECK.
			 */
			public static final String SHA256CHECKSUM = "IMAGE_SHA256CHECKSUM";
			/**
			 * Defaults to DATETIME('now'), which SQLite renders as 'YYYY-MM-DD HH:MM:SS' in UTC,
			 * 19 characters, matching VARCHAR(19).
			 */
			public static final String UPLOADED = "IMAGE_UPLOADED";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
				    "`"+ALIASKEY+"` VARCHAR(200) NOT NULL DEFAULT(''),"+
				    "`"+DRIVERNAME+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
				    "`"+SHA256CHECKSUM+"` VARCHAR(64) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+SHA256CHECKSUM+"`) = 64),"+
				    "`"+FILESIZE+"` INTEGER NOT NULL DEFAULT(0) "+
				        "CHECK (length(`"+FILESIZE+"`) > 0),"+
				    "`"+FILENAME+"` TEXT NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+FILENAME+"`) > 0),"+
				    "`"+MIMETYPE+"` TEXT NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+MIMETYPE+"`) > 0),"+
				    "`"+URI+"` TEXT NOT NULL DEFAULT('') "+
				        "UNIQUE ON CONFLICT IGNORE "+
				        "CHECK (length(`"+URI+"`) > 0),"+
				    "`"+UPLOADED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now'))"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_textlayers.
		 */
		public static final class TextLayer {
			
			/**
			 * Text properties of a layer; the _id is both primary key and a cascading reference to
			 * the layer table, so each layer has at most one text row and deleting or renumbering
			 * the layer removes or renumbers it too.
			 */
			public static final String TABLE_NAME = "pso_textlayers";
			public static final String ID = "_id";
			public static final String SIZE = "TEXTLAYER_SIZE";
			public static final String LEADING = "TEXTLAYER_LEADING";
			public static final String ASCENT = "TEXTLAYER_ASCENT";
			public static final String DESCENT = "TEXTLAYER_DESCENT";
			public static final String OUTLINECOLOR = "TEXTLAYER_OUTLINECOLOR";
			public static final String COLOR = "TEXTLAYER_COLOR";
			/**
			 * ALIGN is limited by a CHECK to 'left', 'center' or 'right'; any other string,
			 * including a different letter case, fails the insert.
			 */
			public static final String ALIGN = "TEXTLAYER_ALIGN";
			public static final String FONT = "TEXTLAYER_FONT";
			public static final String BOLD = "TEXTLAYER_BOLD";
			public static final String ITALIC = "TEXTLAYER_ITALIC";
			/**
			 * TEXT must be non-empty: its '' default fails the length CHECK, so a text row cannot
			 * be stored without content.
			 */
			public static final String TEXT = "TEXTLAYER_TEXT";
			/**
			 * GUTTER defaults to 0 while SIZE, LEADING, ASCENT and DESCENT default to 1;
			 * OUTLINECOLOR is the only column in the table that may be NULL.
			 */
			public static final String GUTTER = "TEXTLAYER_GUTTER";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY NOT NULL REFERENCES `"+Table.Layer.TABLE_NAME+"` "+
                        "ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+SIZE+"` INTEGER NOT NULL DEFAULT(1),"+
				    "`"+LEADING+"` INTEGER NOT NULL DEFAULT(1),"+
				    "`"+ASCENT+"` INTEGER NOT NULL DEFAULT(1),"+
				    "`"+DESCENT+"` INTEGER NOT NULL DEFAULT(1),"+
				    "`"+OUTLINECOLOR+"` CHAR(8) DEFAULT('0xffffff'),"+
				    "`"+COLOR+"` CHAR(8) NOT NULL DEFAULT('0x000000'),"+
				    "`"+ALIGN+"` VARCHAR(6) NOT NULL DEFAULT('left') "+
				        "CHECK (`"+ALIGN+"` IN ('left','center','right')),"+
				    "`"+FONT+"` VARCHAR(50) NOT NULL DEFAULT('Arial') "+
				        "CHECK (length(`"+FONT+"`) > 0),"+
				    "`"+BOLD+"` BOOLEAN NOT NULL DEFAULT(0),"+
				    "`"+ITALIC+"` BOOLEAN NOT NULL DEFAULT(0),"+
				    "`"+TEXT+"` TEXT NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+TEXT+"`) > 0),"+
				    "`"+GUTTER+"` INTEGER NOT NULL DEFAULT(0)"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_scene7templateparams.
		 */
		public static final class Scene7TemplateParams {
			
			/**
			 * Key/value pairs attached to a Scene7 template layer; deleting that template layer,
			 * or any ancestor up to the layer row, cascades down to these rows, provided the
			 * connection has SQLite foreign-key enforcement switched on.
			 */
			public static final String TABLE_NAME = "pso_scene7templateparams";
			public static final String ID = "_id";
			public static final String SCENE7TEMPLATELAYER_ID = "SCENE7TEMPLATELAYER_ID";
			/**
			 * KEY must be non-empty while VALUE may be the empty string; there is no UNIQUE
			 * constraint, so the same key can appear several times for one template layer.
			 */
			public static final String KEY = "SCENE7TEMPLATEPARAM_KEY";
			public static final String VALUE = "SCENE7TEMPLATEPARAM_VALUE";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY NOT NULL,"+
				    "`"+SCENE7TEMPLATELAYER_ID+"` INTEGER NOT NULL "+
				    "REFERENCES `"+Scene7TemplateLayer.TABLE_NAME+"` ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+KEY+"` TEXT NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+KEY+"`) > 0),"+
				    "`"+VALUE+"` TEXT NOT NULL DEFAULT('')"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_scene7templatelayers.
		 */
		public static final class Scene7TemplateLayer {
			
			/**
			 * Scene7 template rows extend an image layer, not a layer directly: the _id references
			 * pso_imagelayers, so the chain is layer, then image layer, then Scene7 template, and
			 * deleting the layer cascades through both steps.
			 */
			public static final String TABLE_NAME = "pso_scene7templatelayers";
			public static final String ID = "_id";
			/**
			 * ALIASKEY must be non-empty; the views use "ALIASKEY IS NULL" after a LEFT JOIN to
			 * tell that an image layer has no template row, so a stored empty string is never
			 * needed.
			 */
			public static final String ALIASKEY = "SCENE7TEMPLATELAYER_ALIASKEY";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY NOT NULL REFERENCES `"+ImageLayer.TABLE_NAME+"` "+
                        "ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+ALIASKEY+"` TEXT NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+ALIASKEY+"`) > 0)"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_customerimagelayers.
		 */
		public static final class CustomerImageLayer {
			
			/**
			 * Customer image rows also extend an image layer by sharing its _id, parallel to the
			 * Scene7 template table; an image layer that has a row here is classified as
			 * 'CustomerImage' in the combined view.
			 */
			public static final String TABLE_NAME = "pso_customerimagelayers";
			public static final String ID = "_id";
			/**
			 * The non-empty CHECK keeps URI from ever being NULL or '' in stored rows, which lets
			 * the views treat a NULL URI after a LEFT JOIN as "no customer image row".
			 */
			public static final String URI = "CUSTOMERIMAGELAYER_URI";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY NOT NULL REFERENCES `"+ImageLayer.TABLE_NAME+"` "+
                        "ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+URI+"` TEXT NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+URI+"`) > 0)"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_imagelayers.
		 */
		public static final class ImageLayer {
			
			/**
			 * Image layers extend a layer row through its _id; a plain image layer is one with no
			 * matching customer-image or Scene7 template row, and both subtypes in turn reference
			 * this table.
			 */
			public static final String TABLE_NAME = "pso_imagelayers";
			public static final String ID = "_id";
			public static final String ALIASKEY = "IMAGELAYER_ALIASKEY";
			public static final String DRIVERNAME = "IMAGELAYER_DRIVERNAME";
			/**
			 * The source rectangle and rotation columns have no NOT NULL constraint and default to
			 * NULL, so an image layer with no crop stores NULL for all five.
			 */
			public static final String SOURCEX = "IMAGELAYER_SOURCEX";
			public static final String SOURCEY = "IMAGELAYER_SOURCEY";
			public static final String SOURCEWIDTH = "IMAGELAYER_SOURCEWIDTH";
			public static final String SOURCEHEIGHT = "IMAGELAYER_SOURCEHEIGHT";
			public static final String SOURCEROTATION = "IMAGELAYER_SOURCEROTATION";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY NOT NULL REFERENCES `"+Layer.TABLE_NAME+"` "+
                        "ON DELETE CASCADE ON UPDATE CASCADE,"+
                    "`"+ALIASKEY+"` VARCHAR(200) NOT NULL DEFAULT(''),"+
                    "`"+DRIVERNAME+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
				    "`"+SOURCEX+"` REAL DEFAULT(NULL),"+
				    "`"+SOURCEY+"` REAL DEFAULT(NULL),"+
				    "`"+SOURCEWIDTH+"` REAL DEFAULT(NULL),"+
				    "`"+SOURCEHEIGHT+"` REAL DEFAULT(NULL),"+
				    "`"+SOURCEROTATION+"` INTEGER DEFAULT(NULL)"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_layers.
		 */
		public static final class Layer {
			
			/**
			 * Layers belong to a print area; the table-level UNIQUE(PRINTAREA_ID, ZINDEX) keeps
			 * stacking order unambiguous, e.g. with a layer at z-index 2 in print area 7,
			 * inserting another at z-index 2 in area 7 fails, while z-index 2 in area 8 succeeds.
			 */
			public static final String TABLE_NAME = "pso_layers";
			public static final String ID = "_id";
			public static final String PRINTAREA_ID = "PRINTAREA_ID";
			/**
			 * ZINDEX defaults to 0 and must be 0 or greater, so two layers inserted into one print
			 * area without an explicit z-index collide on the UNIQUE constraint.
			 */
			public static final String ZINDEX = "LAYER_ZINDEX";
			/**
			 * Position, size and rotation are nullable integers with defaults 0, 0, 1, 1 and 0;
			 * unlike print areas, no CHECK forces width or height above zero.
			 */
			public static final String X = "LAYER_X";
			public static final String Y = "LAYER_Y";
			public static final String WIDTH = "LAYER_WIDTH";
			public static final String HEIGHT = "LAYER_HEIGHT";
			public static final String ROTATION = "LAYER_ROTATION";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
				    "`"+PRINTAREA_ID+"` INTEGER NOT NULL "+
				        "REFERENCES `"+PrintArea.TABLE_NAME+"` ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+ZINDEX+"` INTEGER NOT NULL DEFAULT(0) "+
				        "CHECK( `"+ZINDEX+"` >= 0),"+
				    "`"+X+"` INTEGER DEFAULT(0),"+
				    "`"+Y+"` INTEGER DEFAULT(0),"+
				    "`"+WIDTH+"` INTEGER DEFAULT(1),"+
				    "`"+HEIGHT+"` INTEGER DEFAULT(1),"+
				    "`"+ROTATION+"` INTEGER DEFAULT(0),"+
				    "UNIQUE ( "+
				        "`"+PRINTAREA_ID+"`, "+
				        "`"+ZINDEX+"` "+
				        ")"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_printareadefs.
		 */
		public static final class PrintAreaDefs {
			
			/**
			 * Key/value definitions for a print area; rows cascade away with their print area, and
			 * their own _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the
			 * id of a deleted row.
			 */
			public static final String TABLE_NAME = "pso_printareadefs";
			public static final String ID = "_id";
			public static final String PRINTAREA_ID = "PRINTAREA_ID";
			/**
			 * KEY must be non-empty, VALUE may be empty, and nothing prevents the same key twice
			 * for one print area.
			 */
			public static final String KEY = "PRINTAREADEF_KEY";
			public static final String VALUE = "PRINTAREADEF_VALUE";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY NOT NULL,"+
				    "`"+PRINTAREA_ID+"` INTEGER NOT NULL "+
				        "REFERENCES `"+PrintArea.TABLE_NAME+"` ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+KEY+"` TEXT NOT NULL DEFAULT('') CHECK (length(`"+KEY+"`) > 0),"+
				    "`"+VALUE+"` TEXT NOT NULL DEFAULT('')"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_printareas.
		 */
		public static final class PrintArea {
			
			/**
			 * Print areas belong to a cart item; UNIQUE(CARTITEM_ID, NAME) allows one area per
			 * name per item, e.g. a second 'front' on item 3 fails while 'front' on item 4 is
			 * accepted.
			 */
			public static final String TABLE_NAME = "pso_printareas";
			public static final String ID = "_id";
			public static final String CARTITEM_ID = "CARTITEM_ID";
			public static final String NAME = "PRINTAREA_NAME";
			/**
			 * WIDTH and HEIGHT default to 1 and the table CHECK requires both to be above zero, so
			 * a 0 or negative dimension fails the insert or update.
			 */
			public static final String WIDTH = "PRINTAREA_WIDTH";
			public static final String HEIGHT = "PRINTAREA_HEIGHT";
			public static final String BGCOLOR = "PRINTAREA_BGCOLOR";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
				    "`"+CARTITEM_ID+"` INTEGER NOT NULL "+
				        "REFERENCES `"+CartItem.TABLE_NAME+"` ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+NAME+"` VARCHAR(50) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+NAME+"`) > 0),"+
				    "`"+WIDTH+"` INTEGER NOT NULL DEFAULT(1),"+
				    "`"+HEIGHT+"` INTEGER NOT NULL DEFAULT(1),"+
				    "`"+BGCOLOR+"` CHAR(8) NOT NULL DEFAULT('0xffffff'),"+
				    "UNIQUE ( "+
				        "`"+CARTITEM_ID+"`, "+
				        "`"+NAME+"` "+
				        "),"+
				    "CHECK ( "+
				        "`"+WIDTH+"` > 0 "+
				    "AND "+
				        "`"+HEIGHT+"` > 0 "+
				    ")"+
				    
				");";
			
		}
		
		/**
		 * Definitions for table pso_features.
		 */
		public static final class Feature {
			
			/**
			 * Chosen options of a cart item, one row per name per item through UNIQUE(CARTITEM_ID,
			 * NAME); both NAME and VALUE must be non-empty.
			 */
			public static final String TABLE_NAME = "pso_features";
			public static final String ID = "_id";
			public static final String CARTITEM_ID = "CARTITEM_ID";
			public static final String NAME = "FEATURE_NAME";
			public static final String VALUE = "FEATURE_VALUE";
			/**
			 * EXTRACHARGE is added per item by the current-cart-items view: every feature row of
			 * an item contributes its charge to the computed original unit price.
			 */
			public static final String EXTRACHARGE = "FEATURE_EXTRACHARGE";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
				    "`"+CARTITEM_ID+"` INTEGER NOT NULL "+
				        "REFERENCES `"+CartItem.TABLE_NAME+"` ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+NAME+"` VARCHAR(50) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+NAME+"`) > 0),"+
				    "`"+VALUE+"` VARCHAR(50) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+VALUE+"`) > 0),"+
				    "`"+EXTRACHARGE+"` REAL NOT NULL DEFAULT(0.00),"+
				    "UNIQUE ( "+
				        "`"+CARTITEM_ID+"`, "+
				        "`"+NAME+"` "+
				        ")"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_cartitems.
		 */
		public static final class CartItem {
			
			/**
			 * Cart items belong to a cart and are deleted with it; QUANTITY must be above zero and
			 * PRODUCT_ID and NAME must be non-empty, so an insert supplying only CART_ID fails
			 * their CHECKs.
			 */
			public static final String TABLE_NAME = "pso_cartitems";
			public static final String ID = "_id";
			public static final String CART_ID = "CART_ID";
			public static final String PRODUCT_ID = "PRODUCT_ID";
			/**
			 * TOKEN is either empty (the default) or exactly 64 characters; any other length, e.g.
			 * 32, is rejected.
			 */
			public static final String TOKEN = "CARTITEM_TOKEN";
			public static final String NAME = "CARTITEM_NAME";
			public static final String DESCRIPTION = "CARTITEM_DESC";
			public static final String PREVIEWIMAGE = "CARTITEM_PREVIEWIMAGE";
			public static final String QUANTITY = "CARTITEM_QUANTITY";
			/**
			 * BASEPRICE, UNITPRICE and FINALPRICE are stored REAL values defaulting to 0.00; none
			 * is computed by the schema, while the view derives its own original unit price from
			 * BASEPRICE plus feature charges.
			 */
			public static final String BASEPRICE = "CARTITEM_BASEPRICE";
			public static final String UNITPRICE = "CARTITEM_UNITPRICE";
			public static final String FINALPRICE = "CARTITEM_FINALPRICE";
			public static final String RENDERENGINE = "CARTITEM_RENDERENGINE";
			public static final String OUTOFSTOCK = "CARTITEM_OUTOFSTOCK";
			/**
			 * The flags are stored as 0/1 with ISMODIFIED defaulting to 1, so a freshly inserted
			 * item counts as modified until something sets it to 0.
			 */
			public static final String ISDELETED = "CARTITEM_ISDELETED";
			public static final String ISMODIFIED = "CARTITEM_ISMODIFIED";
			/**
			 * CREATED, MODIFIED and SYNCED all default to the insert time as a 19-character UTC
			 * string; nothing in the schema updates MODIFIED or SYNCED afterwards.
			 */
			public static final String CREATED = "CARTITEM_CREATED";
			public static final String MODIFIED = "CARTITEM_MODIFIED";
			public static final String SYNCED = "CARTITEM_SYNCED";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
				    "`"+ID+"` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
				    "`"+TOKEN+"` VARCHAR(64) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+TOKEN+"`) = 64 "+
				        " OR length(`"+TOKEN+"`) = 0),"+
				    "`"+CART_ID+"` INTEGER NOT NULL "+
				        "REFERENCES `"+Cart.TABLE_NAME+"` ON DELETE CASCADE ON UPDATE CASCADE,"+
				    "`"+PRODUCT_ID+"` VARCHAR(30) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+PRODUCT_ID+"`) > 0),"+
				    "`"+NAME+"` VARCHAR(50) NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+NAME+"`) > 0),"+
				    "`"+DESCRIPTION+"` VARCHAR(200) NOT NULL DEFAULT(''),"+
				    "`"+PREVIEWIMAGE+"` VARCHAR(255) NOT NULL DEFAULT(''),"+
				    "`"+QUANTITY+"` INTEGER NOT NULL DEFAULT(1) "+
				        "CHECK (`"+QUANTITY+"` > 0),"+
				    "`"+BASEPRICE+"` REAL NOT NULL DEFAULT(0.00),"+
				    "`"+UNITPRICE+"` REAL NOT NULL DEFAULT(0.00),"+
				    "`"+FINALPRICE+"` REAL NOT NULL DEFAULT(0.00),"+
				    "`"+RENDERENGINE+"` VARCHAR(5) NOT NULL DEFAULT('3.0'),"+
				    "`"+OUTOFSTOCK+"` BOOLEAN NOT NULL DEFAULT(0),"+
				    "`"+ISDELETED+"` BOOLEAN NOT NULL DEFAULT(0),"+
				    "`"+ISMODIFIED+"` BOOLEAN NOT NULL DEFAULT(1),"+
				    "`"+CREATED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now')),"+
				    "`"+MODIFIED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now')),"+
				    "`"+SYNCED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now'))"+
				");";
			
		}
		
		/**
		 * Definitions for table pso_cart.
		 */
		public static final class Cart {
			
			/**
			 * Cart header with totals, invoice and shipping address; deleting a cart cascades to
			 * its items and from there to features, print areas and layers.
			 */
			public static final String TABLE_NAME = "pso_cart";
			public static final String ID = "_id";
			/**
			 * TOKEN is UNIQUE and must be empty or exactly 64 characters long, as for cart items.
			 */
			public static final String TOKEN = "CART_TOKEN";
			public static final String DATE = "CART_DATE";
			/**
			 * STATUS defaults to '000', the value the current-cart-items view searches for, so a
			 * newly inserted cart becomes the current cart if it has the highest id among carts
			 * with that status.
			 */
			public static final String STATUS = "CART_STATUS";
			public static final String INVOICENUMBER = "CART_INVOICENUMBER";
			public static final String ITEMPRICE = "CART_ITEMPRICE";
			public static final String SHIPPINGCHARGES = "CART_SHIPPINGCHARGES";
			public static final String PAYMENTCHARGES = "CART_PAYMENTCHARGES";
			/**
			 * PAYMENTTYPE defaults to 'vor' and is three characters like the payment-method ids;
			 * it holds the id by value only.
			 */
			public static final String PAYMENTTYPE = "CART_PAYMENTTYPE";
			public static final String FINALPRICE = "CART_FINALPRICE";
			public static final String SHIPPINGMETHOD = "CART_SHIPPINGMETHOD";
			public static final String EXPSHIPDATE = "CART_EXPSHIPDATE";
			public static final String INVSALUTATION = "CART_INVSALUTATION";
			public static final String INVFIRSTNAME = "CART_INVFIRSTNAME";
			public static final String INVLASTNAME = "CART_INVLASTNAME";
			public static final String INVSTREET = "CART_INVSTREET";
			public static final String INVCITY = "CART_INVCITY";
			public static final String INVZIP = "CART_INVZIP";
			/**
			 * Invoice and shipping countries both default to 'DE', the default id of the
			 * valid-countries table; the values are not checked against that table.
			 */
			public static final String INVCOUNTRY = "CART_INVCOUNTRY";
			public static final String INVEMAIL = "CART_INVEMAIL";
			public static final String INVPHONE = "CART_INVPHONE";
			public static final String INVFAX = "CART_INVFAX";
			public static final String INVCOMPANY = "CART_INVCOMPANY";
			public static final String INVADDRESSADDITION = "CART_INVADDRESSADDITION";
			public static final String NEWSLETTER = "CART_NEWSLETTER";
			public static final String SHIPSALUTATION = "CART_SHIPSALUTATION";
			public static final String SHIPFIRSTNAME = "CART_SHIPFIRSTNAME";
			public static final String SHIPLASTNAME = "CART_SHIPLASTNAME";
			public static final String SHIPSTREET = "CART_SHIPSTREET";
			public static final String SHIPCITY = "CART_SHIPCITY";
			public static final String SHIPZIP = "CART_SHIPZIP";
			public static final String SHIPCOUNTRY = "CART_SHIPCOUNTRY";
			public static final String SHIPEMAIL = "CART_SHIPEMAIL";
			public static final String SHIPPHONE = "CART_SHIPPHONE";
			public static final String SHIPFAX = "CART_SHIPFAX";
			public static final String SHIPCOMPANY = "CART_SHIPCOMPANY";
			public static final String SHIPADDRESSADDITION = "CART_SHIPADDRESSADDITION";
			/**
			 * ISVALID and ISMODIFIED default to 1; CREATED, MODIFIED and SYNCED default to the
			 * insert time like those of cart items.
			 */
			public static final String ISVALID = "CART_ISVALID";
			public static final String ISMODIFIED = "CART_ISMODIFIED";
			public static final String CREATED = "CART_CREATED";
			public static final String MODIFIED = "CART_MODIFIED";
			public static final String SYNCED = "CART_SYNCED";
			
			/**
			 * SQL statement to create the table.
			 */
			public static final String SQL_CREATE = 
				"CREATE TABLE `"+TABLE_NAME+"` ("+
			        "`"+ID+"` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
				    "`"+TOKEN+"` VARCHAR(64) UNIQUE NOT NULL DEFAULT('') "+
				        "CHECK (length(`"+TOKEN+"`) = 64 OR length(`"+TOKEN+"`) = 0),"+
				    "`"+DATE+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now')),"+
                    "`"+STATUS+"` VARCHAR(3) NOT NULL DEFAULT('000'),"+
                    "`"+INVOICENUMBER+"` VARCHAR(30) NOT NULL DEFAULT(''),"+
                    "`"+ITEMPRICE+"` REAL NOT NULL DEFAULT(0.00),"+
                    "`"+SHIPPINGCHARGES+"` REAL NOT NULL DEFAULT(0.00),"+
                    "`"+PAYMENTCHARGES+"` REAL NOT NULL DEFAULT(0.00),"+
                    "`"+PAYMENTTYPE+"` VARCHAR(3) NOT NULL DEFAULT('vor'),"+
                    "`"+FINALPRICE+"` REAL NOT NULL DEFAULT(0.00),"+
                    "`"+SHIPPINGMETHOD+"` CHAR(3) NOT NULL DEFAULT(''),"+
                    "`"+EXPSHIPDATE+"` VARCHAR(19) NOT NULL DEFAULT(''),"+
                    "`"+INVSALUTATION+"` CHAR(3) NOT NULL DEFAULT(''),"+
                    "`"+INVFIRSTNAME+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+INVLASTNAME+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+INVSTREET+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+INVCITY+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+INVZIP+"` VARCHAR(10) NOT NULL DEFAULT(''),"+
                    "`"+INVCOUNTRY+"` CHAR(2) NOT NULL DEFAULT('DE'),"+
                    "`"+INVEMAIL+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+INVPHONE+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+INVFAX+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+INVCOMPANY+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+INVADDRESSADDITION+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+NEWSLETTER+"` BOOLEAN NOT NULL DEFAULT(''),"+
                    "`"+SHIPSALUTATION+"` CHAR(3) NOT NULL DEFAULT(''),"+
                    "`"+SHIPFIRSTNAME+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+SHIPLASTNAME+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+SHIPSTREET+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+SHIPCITY+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+SHIPZIP+"` VARCHAR(10) NOT NULL DEFAULT(''),"+
                    "`"+SHIPCOUNTRY+"` CHAR(2) NOT NULL DEFAULT('DE'),"+
                    "`"+SHIPEMAIL+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+SHIPPHONE+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+SHIPFAX+"` VARCHAR(50) NOT NULL DEFAULT(''),"+
                    "`"+SHIPCOMPANY+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+SHIPADDRESSADDITION+"` VARCHAR(100) NOT NULL DEFAULT(''),"+
                    "`"+ISVALID+"` BOOLEAN NOT NULL DEFAULT(1),"+
				    "`"+ISMODIFIED+"` BOOLEAN NOT NULL DEFAULT(1),"+
				    "`"+CREATED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now')),"+
				    "`"+MODIFIED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now')),"+
				    "`"+SYNCED+"` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now'))"+
				");";
			
		}
		
	}
	
	/**
	 * Static definitions of all views.
	 */
	public static final class View {
		
		/**
		 * Definitions for view vpso_currentcartitems.
		 */
		public static final class CurrentCartItems {
			
			/**
			 * Cart items of the current cart: the newest cart (highest _id) whose STATUS is '000'.
			 * If no cart has that status, the subquery yields NULL, the comparison CART_ID = NULL
			 * is never true, and the view is empty.
			 */
			public static final String TABLE_NAME = "vpso_currentcartitems";
			/**
			 * Computed column: BASEPRICE plus the summed EXTRACHARGE of the item's features. SUM
			 * over no rows is NULL, so ifnull turns it into 0: base 10.00 with charges 2.50 and
			 * 1.00 gives 13.50, and base 10.00 with no features gives 10.00.
			 */
			public static final String ORIGUNITPRICE = "CARTITEM_ORIGUNITPRICE";
			
			/**
			 * SQL statement to create the view.
			 */
			public static final String SQL_CREATE = 
				"CREATE VIEW "+TABLE_NAME+" AS SELECT *, ( "+
				        "`"+Table.CartItem.BASEPRICE+"` + "+
				        "( SELECT ifnull( SUM(`"+Table.Feature.EXTRACHARGE+"`), 0 ) "+
				        "FROM `"+Table.Feature.TABLE_NAME+"` WHERE `"+Table.Feature.CARTITEM_ID+"` = "+"`"+Table.CartItem.TABLE_NAME+"`.`"+Table.CartItem.ID+"` "+
				        ")"+
				     " ) AS `"+ORIGUNITPRICE+"` "+
				 "FROM "+Table.CartItem.TABLE_NAME+" WHERE "+Table.CartItem.CART_ID+" = "+
				 "( SELECT "+Table.Cart.ID+" FROM "+Table.Cart.TABLE_NAME+" WHERE "+Table.Cart.STATUS+" = '000' ORDER BY "+Table.Cart.ID+" DESC LIMIT 1 )";
			
		}
		
		/**
		 * Definitions for view vpso_layerscomplete.
		 */
		public static final class LayerComplete {
			
			/**
			 * One row per layer of any kind, tagged in TYPE with 'Image', 'Text', 'CustomerImage'
			 * or 'Scene7Template' according to the branch of the UNION that produced it.
			 */
			public static final String TABLE_NAME = "vpso_layerscomplete";
			public static final String TYPE = "LAYER_TYPE";
			/**
			 * Shared select list for all four UNION branches, which must return the same number of
			 * columns in the same order; columns other than the layer table's are unqualified,
			 * which works because each such column name appears in only one table, and _id comes
			 * from pso_layers.* after being merged by USING.
			 */
			private static final String COLUMN_LIST = Table.Layer.TABLE_NAME+".*, "+
					Table.ImageLayer.ALIASKEY+", "+
					Table.ImageLayer.DRIVERNAME+", "+
					Table.ImageLayer.SOURCEX+", "+
					Table.ImageLayer.SOURCEY+", "+
					Table.ImageLayer.SOURCEWIDTH+", "+
					Table.ImageLayer.SOURCEHEIGHT+", "+
					Table.ImageLayer.SOURCEROTATION+", "+
					Table.CustomerImageLayer.URI+", "+
					Table.Scene7TemplateLayer.ALIASKEY+", "+
					Table.TextLayer.SIZE+", "+
					Table.TextLayer.LEADING+", "+
					Table.TextLayer.ASCENT+", "+
					Table.TextLayer.DESCENT+", "+
					Table.TextLayer.OUTLINECOLOR+", "+
					Table.TextLayer.COLOR+", "+
					Table.TextLayer.ALIGN+", "+
					Table.TextLayer.FONT+", "+
					Table.TextLayer.BOLD+", "+
					Table.TextLayer.ITALIC+", "+
					Table.TextLayer.TEXT+", "+
					Table.TextLayer.GUTTER
					;
			
			/**
			 * SQL statement to create the view.
			 */
			public static final String SQL_CREATE = 
				"CREATE VIEW "+TABLE_NAME+" AS "+
				  "SELECT 'Image' AS `"+TYPE+"`, "+COLUMN_LIST+" "+
				  "FROM "+Table.ImageLayer.TABLE_NAME+" "+
				  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`) "+
				  "LEFT JOIN "+Table.CustomerImageLayer.TABLE_NAME+" USING (`"+Table.CustomerImageLayer.ID+"`) "+
				  "LEFT JOIN "+Table.TextLayer.TABLE_NAME+" USING (`"+Table.TextLayer.ID+"`) "+
				  "LEFT JOIN "+Table.Scene7TemplateLayer.TABLE_NAME+" USING (`"+Table.Scene7TemplateLayer.ID+"`) "+
				  "WHERE "+Table.CustomerImageLayer.URI+" IS NULL "+
				  "AND "+Table.Scene7TemplateLayer.ALIASKEY+" IS NULL "+
				"UNION "+
				"SELECT 'Text' AS `"+TYPE+"`, "+COLUMN_LIST+" "+
				  "FROM "+Table.TextLayer.TABLE_NAME+" "+
                  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`) "+
                  "LEFT JOIN "+Table.CustomerImageLayer.TABLE_NAME+" USING (`"+Table.CustomerImageLayer.ID+"`) "+
                  "LEFT JOIN "+Table.ImageLayer.TABLE_NAME+" USING (`"+Table.ImageLayer.ID+"`) "+
                  "LEFT JOIN "+Table.Scene7TemplateLayer.TABLE_NAME+" USING (`"+Table.Scene7TemplateLayer.ID+"`) "+
                " "+
                "UNION "+
                "SELECT 'CustomerImage' AS `"+TYPE+"`, "+COLUMN_LIST+" "+
                  "FROM "+Table.CustomerImageLayer.TABLE_NAME+" "+
                  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`) "+
                  "LEFT JOIN "+Table.TextLayer.TABLE_NAME+" USING (`"+Table.TextLayer.ID+"`) "+
                  "LEFT JOIN "+Table.ImageLayer.TABLE_NAME+" USING (`"+Table.ImageLayer.ID+"`) "+
                  "LEFT JOIN "+Table.Scene7TemplateLayer.TABLE_NAME+" USING (`"+Table.Scene7TemplateLayer.ID+"`) "+
                " "+
                "UNION "+
                "SELECT 'Scene7Template' AS `"+TYPE+"`, "+COLUMN_LIST+" "+
                  "FROM "+Table.Scene7TemplateLayer.TABLE_NAME+" "+
                  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`) "+
                  "LEFT JOIN "+Table.TextLayer.TABLE_NAME+" USING (`"+Table.TextLayer.ID+"`) "+
                  "LEFT JOIN "+Table.CustomerImageLayer.TABLE_NAME+" USING (`"+Table.CustomerImageLayer.ID+"`) "+
                  "LEFT JOIN "+Table.ImageLayer.TABLE_NAME+" USING (`"+Table.ImageLayer.ID+"`)"+
				";";
			
		}
		
		/**
		 * Definitions for view vpso_imagelayerscomplete.
		 */
		public static final class ImageLayerComplete {
			
			/**
			 * Plain image layers only: the WHERE drops any image layer that has a customer-image
			 * row (URI not NULL) or a Scene7 template row (ALIASKEY not NULL) after the LEFT
			 * JOINs, e.g. image layer 5 with a customer-image row is absent while image layer 6
			 * with neither remains.
			 */
			public static final String TABLE_NAME = "vpso_imagelayerscomplete";
			
			/**
			 * SQL statement to create the view.
			 */
			public static final String SQL_CREATE = 
				"CREATE VIEW "+TABLE_NAME+" AS "+
				  "SELECT "+Table.ImageLayer.TABLE_NAME+".*, "+Table.Layer.TABLE_NAME+".* "+
				  "FROM "+Table.ImageLayer.TABLE_NAME+" "+
				  "LEFT JOIN "+Table.CustomerImageLayer.TABLE_NAME+" USING (`"+Table.CustomerImageLayer.ID+"`) "+
				  "LEFT JOIN "+Table.Scene7TemplateLayer.TABLE_NAME+" USING (`"+Table.Scene7TemplateLayer.ID+"`) "+
				  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`) "+
				  "WHERE "+Table.CustomerImageLayer.URI+" IS NULL "+
				  "AND "+Table.Scene7TemplateLayer.ALIASKEY+" IS NULL"+
				";";
			
		}
		
		/**
		 * Definitions for view vpso_customerimagelayerscomplete.
		 */
		public static final class CustomerImageLayerComplete {
			
			/**
			 * Customer image layers joined with their image-layer and layer rows; starting FROM
			 * the customer-image table means only layers of that subtype appear, and USING merges
			 * the three _id columns into one.
			 */
			public static final String TABLE_NAME = "vpso_customerimagelayerscomplete";
			
			/**
             * SQL statement to create the view.
			 */
			public static final String SQL_CREATE =
				"CREATE VIEW "+TABLE_NAME+" AS "+
				  "SELECT * "+
				  "FROM "+Table.CustomerImageLayer.TABLE_NAME+" "+
				  "LEFT JOIN "+Table.ImageLayer.TABLE_NAME+" USING (`"+Table.ImageLayer.ID+"`) "+
				  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`)"+
				";";
			
		}
		
		/**
		 * Definitions for view vpso_scene7templatelayerscomplete.
		 */
		public static final class Scene7TemplateLayerComplete {
			
			/**
			 * Scene7 template layers joined with their image-layer and layer rows, built the same
			 * way as the customer-image view, so each row carries the template alias together with
			 * crop and position columns.
			 */
			public static final String TABLE_NAME = "vpso_scene7templatelayerscomplete";
			
			/**
             * SQL statement to create the view.
			 */
			public static final String SQL_CREATE =
				"CREATE VIEW "+TABLE_NAME+" AS "+
				  "SELECT * "+
				  "FROM "+Table.Scene7TemplateLayer.TABLE_NAME+" "+
				  "LEFT JOIN "+Table.ImageLayer.TABLE_NAME+" USING (`"+Table.ImageLayer.ID+"`) "+
				  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`)"+
				";";
			
		}
		
		/**
		 * Definitions for view vpso_textlayerscomplete.
		 */
		public static final class TextLayerComplete {
			
			/**
			 * Text layers joined with their layer rows; since the text table references the layer
			 * table directly, no image-layer join is involved.
			 */
			public static final String TABLE_NAME = "vpso_textlayerscomplete";
			
			/**
             * SQL statement to create the view.
			 */
			public static final String SQL_CREATE =
				"CREATE VIEW "+TABLE_NAME+" AS "+
				  "SELECT * "+
				  "FROM "+Table.TextLayer.TABLE_NAME+" "+
				  "LEFT JOIN "+Table.Layer.TABLE_NAME+" USING (`"+Table.Layer.ID+"`)"+
				";";
			
		}
		
	}
	
}
