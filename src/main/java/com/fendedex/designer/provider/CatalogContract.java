/*
 * Defines the content URIs, column names and MIME types for a catalog exposed under one content
 * authority, covering images, products, templates, list categories, template image and text
 * settings, template-to-category links, product order and product groups. Each table pairs a
 * package-private columns interface, which holds the column name strings, with a public class that
 * implements it and adds CONTENT_URI, a directory and an item MIME type, and usually static
 * builders that append path segments to CONTENT_URI. Callers build a URI here and hand it to a
 * ContentResolver, which routes it by AUTHORITY. Two helpers at the end add and detect a query
 * flag that marks a call as coming from a sync adapter.
 */
package com.fendedex.designer.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.text.TextUtils;

/**
 * Constants for the catalogs contract.
 */
public final class CatalogContract {

    /**
     * Every CONTENT_URI below is derived from this value through BASE_CONTENT_URI, so changing it
     * moves all URIs at once. A ContentResolver can only route them if a provider is registered
     * under exactly this authority.
     */
    public static final String AUTHORITY = "com.fendedex.designer.catalog";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Extending both BaseColumns and OpenableColumns means Images also exposes _ID, _COUNT,
     * DISPLAY_NAME and SIZE next to its own IMAGE_-prefixed names.
     */
    interface ImagesColumns extends BaseColumns, OpenableColumns {
        String ALIASKEY = "IMAGE_ALIASKEY";
        String MAX_WIDTH = "IMAGE_MAXWIDTH";
        String MAX_HEIGHT = "IMAGE_MAXHEIGHT";
        String IS_DIRTY = "IMAGE_ISDIRTY";
        String CREATED = "IMAGE_CREATED";
        String SYNCED = "IMAGE_SYNCED";
    }

    public static class Images implements ImagesColumns {

        public static Uri buildAliaskeyUri(String aliaskey) {
            return CONTENT_URI.buildUpon().appendPath("aliaskey").appendPath(aliaskey).build();
        }

        /**
         * Declared after the builder, but static fields are set during class initialisation,
         * before any static method can run, so the builder always sees it.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "images");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_images";
        /**
         * This literal spells out the directory base type. List results and single items share
         * MIME_SUBTYPE and differ only in the base type, for example
         * "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_images".
         */
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        /**
         * CURSOR_ITEM_BASE_TYPE is "vnd.android.cursor.item", so this yields the single-row form
         * of the same subtype.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * Column values use a PRODUCT_ prefix, so ALIASKEY here is "PRODUCT_ALIASKEY", the same string
     * that other tables use as their product key column.
     */
    interface ProductsColumns extends BaseColumns {
        String ALIASKEY = "PRODUCT_ALIASKEY";
        String LABEL = "PRODUCT_LABEL";
        String STATUS = "PRODUCT_STATUS";
        String DELIVERABLESTATUS = "PRODUCT_DELIVERABLESTATUS";
        String READY4SHIPMENT = "PRODUCT_READY4SHIPMENT";
        String BASEPRICE = "PRODUCT_BASEPRICE";
        String HASEXTRACHARGEFEATURES = "PRODUCT_HASEXTRACHARGEFEATURES";
        String CREATED = "PRODUCT_CREATED";
        String MODIFIED = "PRODUCT_MODIFIED";
        String SYNCED = "PRODUCT_SYNCED";
    }

    public static class Products implements ProductsColumns {

        public static Uri buildAliaskeyUri(String productAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("aliaskey").appendPath(productAliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "products");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_products";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * PREVIEW_DIRTY is the only flag column here. The created, modified and synced columns follow
     * the same naming pattern as the other tables.
     */
    interface TemplatesColumns extends BaseColumns {
        String ALIASKEY = "TEMPLATE_ALIASKEY";
        String TYPE = "TEMPLATE_TYPE";
        String WIDTH = "TEMPLATE_WIDTH";
        String HEIGHT = "TEMPLATE_HEIGHT";
        String BACKGROUND = "TEMPLATE_BACKGROUND";
        String OVERLAY = "TEMPLATE_OVERLAY";
        String PREVIEW_DIRTY = "TEMPLATE_PREVIEWDIRTY";
        String CREATED = "TEMPLATE_CREATED";
        String MODIFIED = "TEMPLATE_MODIFIED";
        String SYNCED = "TEMPLATE_SYNCED";
    }

    public static class Templates implements TemplatesColumns {

        /**
         * Produces templates/product/{key}. This differs from buildProductStartUri only in the
         * literal segment "product" versus "start".
         */
        public static Uri buildProductUri(String productAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("product").appendPath(productAliaskey).build();
        }

        public static Uri buildProductStartUri(String productAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("start").appendPath(productAliaskey).build();
        }

        /**
         * The product key comes before the category key. ("p1", "c2") gives
         * templates/category/p1/c2, so swapping the arguments yields a different URI without any
         * error.
         */
        public static Uri buildCategoryUri(String productAliaskey, String categoryAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("category").appendPath(productAliaskey).appendPath(categoryAliaskey).build();
        }

        public static Uri buildAliaskeyUri(String aliaskey) {
            return CONTENT_URI.buildUpon().appendPath("aliaskey").appendPath(aliaskey).build();
        }

        /**
         * Path segment "templates". The builders above all add a second literal segment after it
         * before the key.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "templates");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_templates";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * The prefix is LISTCATEGORIE_ for every column except PRODUCT_ALIASKEY.
     */
    interface ListCategoriesColumns extends BaseColumns {
        String ALIASKEY = "LISTCATEGORIE_ALIASKEY";
        String LABEL = "LISTCATEGORIE_LABEL";
        String POSITION = "LISTCATEGORIE_POSITION";
        String ICON = "LISTCATEGORIE_ICON";
        /**
         * This reuses the exact string of Products.ALIASKEY, so a list category row and a product
         * row share the column name for the product key.
         */
        String PRODUCT_ALIASKEY = "PRODUCT_ALIASKEY";
        String CREATED = "LISTCATEGORIE_CREATED";
        String MODIFIED = "LISTCATEGORIE_MODIFIED";
        String SYNCED = "LISTCATEGORIE_SYNCED";
    }

    public static class ListCategories implements ListCategoriesColumns {

        public static Uri buildProductUri(String productAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("product").appendPath(productAliaskey).build();
        }

        public static Uri buildAliaskeyUri(String aliaskey) {
            return CONTENT_URI.buildUpon().appendPath("aliaskey").appendPath(aliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "listcategories");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_listcategories";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * TEMPLATE_ALIASKEY carries the same string as Templates.ALIASKEY. This table has no CREATED,
     * MODIFIED or SYNCED columns, unlike most others.
     */
    interface TemplateImageConfigsColumns extends BaseColumns {
        String TEMPLATE_ALIASKEY = "TEMPLATE_ALIASKEY";
        String X = "TEMPLATEIMAGECONFIG_X";
        String Y = "TEMPLATEIMAGECONFIG_Y";
        String WIDTH = "TEMPLATEIMAGECONFIG_WIDTH";
        String ROTATION = "TEMPLATEIMAGECONFIG_ROTATION";
        String HEIGHT = "TEMPLATEIMAGECONFIG_HEIGHT";
        String ZINDEX = "TEMPLATEIMAGECONFIG_ZINDEX";
    }

    public static class TemplateImageConfigs implements TemplateImageConfigsColumns {

        /**
         * The segment "templateAliaskey" is mixed case, and URI path segments are compared
         * case-sensitively, so it must be matched exactly as written.
         */
        public static Uri buildTemplateAliaskeyUri(String templateAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("templateAliaskey").appendPath(templateAliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "templateimageconfigs");

        /**
         * The MIME subtype is chosen independently of the path segment, so the two strings need
         * not share word order.
         */
        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_templateconfigimages";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * Each row holds one key/value pair for a template, plus a display label and a MAXCHARS limit,
     * all tied to a template by TEMPLATE_ALIASKEY.
     */
    interface TemplateTextConfigsColumns extends BaseColumns {
        String TEMPLATE_ALIASKEY = "TEMPLATE_ALIASKEY";
        String KEY = "TEMPLATETEXTCONFIG_KEY";
        String VALUE = "TEMPLATETEXTCONFIG_VALUE";
        String LABEL = "TEMPLATETEXTCONFIG_LABEL";
        String MAXCHARS = "TEMPLATETEXTCONFIG_MAXCHARS";
    }

    public static class TemplateTextConfigs implements TemplateTextConfigsColumns {

        public static Uri buildTemplateAliaskeyUri(String templateAliaskey) {
            return CONTENT_URI.buildUpon().appendPath("templateAliaskey").appendPath(templateAliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "templatetextconfigs");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_templateconfigtexts";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * Each row pairs a LISTCATEGORIE_ID with a TEMPLATE_ALIASKEY and a POSITION, along with the
     * usual created, modified and synced columns.
     */
    interface Templates2ListCategoriesColumns extends BaseColumns {
        String LISTCATEGORIE_ID = "LISTCATEGORIE_ID";
        String TEMPLATE_ALIASKEY = "TEMPLATE_ALIASKEY";
        String CREATED = "TEMPLATE2LISTCATEGORIE_CREATED";
        String MODIFIED = "TEMPLATE2LISTCATEGORIE_MODIFIED";
        String SYNCED = "TEMPLATE2LISTCATEGORIE_SYNCED";
        String POSITION = "TEMPLATE2LISTCATEGORIE_POSITION";
    }

    /**
     * No URI builders are defined here, so callers use CONTENT_URI directly.
     */
    public static class Templates2ListCategories implements Templates2ListCategoriesColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "templates2listcategories");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_templates2listcategories";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * ITEM_TYPE and ITEM_ALIASKEY carry no table prefix, unlike POSITION and the timestamp
     * columns.
     */
    interface ProductOrderColumns extends BaseColumns {
        String ITEM_TYPE = "ITEM_TYPE";
        String ITEM_ALIASKEY = "ITEM_ALIASKEY";
        String POSITION = "PRODUCTORDER_POSITION";
        String CREATED = "PRODUCTORDER_CREATED";
        String MODIFIED = "PRODUCTORDER_MODIFIED";
        String SYNCED = "PRODUCTORDER_SYNCED";
    }

    public static class ProductOrder implements ProductOrderColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "productorder");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_productorder";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * Extending ProductOrderColumns gives ProductOrderDetails every ProductOrder column plus
     * LABEL, PRICE and ISPRICEVARIABLE.
     */
    interface ProductOrderDetailsColumns extends ProductOrderColumns {
        String LABEL = "PRODUCTORDERDETAILS_LABEL";
        String PRICE = "PRODUCTORDERDETAILS_PRICE";
        String ISPRICEVARIABLE = "PRODUCTORDERDETAILS_ISPRICEVARIABLE";
    }

    public static class ProductOrderDetails implements ProductOrderDetailsColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "productorderdetails");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_productorderdetails";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    interface ProductGroupsColumns extends BaseColumns {
        String ALIASKEY = "PRODUCTGROUP_ALIASKEY";
        String LABEL = "PRODUCTGROUP_LABEL";
    }

    /**
     * ProductGroups has its own ALIASKEY and LABEL but no created, modified or synced columns.
     */
    public static class ProductGroups implements ProductGroupsColumns {

        public static Uri buildGroupAliaskeyUri(String groupAliaskey) {
            return CONTENT_URI.buildUpon().appendPath(groupAliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "productgroups");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_productgroups";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * PRODUCTGROUP_ALIASKEY and PRODUCT_ALIASKEY reuse the key column strings of ProductGroups and
     * Products, and POSITION orders products within a group.
     */
    interface Product2ProductGroupsColumns extends BaseColumns {
        String PRODUCTGROUP_ALIASKEY = "PRODUCTGROUP_ALIASKEY";
        String PRODUCT_ALIASKEY = "PRODUCT_ALIASKEY";
        String POSITION = "PRODUCT2PRODUCTGROUPS_POSITION";
    }

    public static class Product2ProductGroups implements Product2ProductGroupsColumns {

        /**
         * Despite the method name, the argument is a group key, appended directly after the base
         * path. Example: "g1" gives product2productgroups/g1.
         */
        public static Uri buildTemplateAliaskeyUri(String groupAliaskey) {
            return CONTENT_URI.buildUpon().appendPath(groupAliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "product2productgroups");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_product2productgroups";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    /**
     * Inherits the group, product and position columns of Product2ProductGroupsColumns, then adds
     * label, price and a variable-price flag.
     */
    interface ProductGroupDetailsColumns extends Product2ProductGroupsColumns {
        String LABEL = "PRODUCTGROUPDETAILS_LABEL";
        String PRICE = "PRODUCTGROUPDETAILS_PRICE";
        String ISPRICEVARIABLE = "PRODUCTGROUPDETAILS_ISPRICEVARIABLE";
    }

    public static class ProductGroupDetails implements ProductGroupDetailsColumns {

        /**
         * Same shape as the ProductGroups builder but on its own base path. Example: "g1" gives
         * productgroupdetails/g1.
         */
        public static Uri buildGroupAliaskeyUri(String groupAliaskey) {
            return CONTENT_URI.buildUpon().appendPath(groupAliaskey).build();
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "productgroupdetails");

        private static final String MIME_SUBTYPE = "vnd.de.fendedex.designer.catalog_productgroupdetails";
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" +  MIME_SUBTYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_SUBTYPE;
    }

    // True if the uri carries caller_is_syncadapter=true.
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        // An absent parameter makes getQueryParameter return null, and TextUtils.equals then
        // returns false. Only the exact lowercase "true" matches, so "TRUE" or "1" count as false.
        return TextUtils.equals("true", uri.getQueryParameter("caller_is_syncadapter"));
    }

    // Marks the uri as coming from the sync adapter.
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        // Uri is immutable, so the argument is left as it is and a new Uri is returned. Calling
        // this twice appends a second pair, and the check above still reads the first value,
        // "true".
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }
}
