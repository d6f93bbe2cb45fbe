/*
 * Publishes the catalog SQLite data to other components as content URIs, and serves PNG files for
 * templates and images. A static UriMatcher turns each URI into an int code. Three builder methods
 * then resolve that code into a SelectionBuilder holding a table and a where clause: queryBuilder
 * falls back to updateDeleteBuilder, which falls back to insertBuilder. query, insert, update and
 * delete add the caller's selection and run the builder on the database from CatalogDatabase. Each
 * write notifies observers of the base catalog URI, except inside applyBatch, where a thread-local
 * flag holds the notifications back until the batch ends.
 */
package com.fendedex.designer.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fendedex.designer.database.SelectionBuilder;
import com.fendedex.designer.util.FolderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps catalog URIs under the authority com.fendedex.designer.catalog to tables and views of the
 * catalog database. It also serves PNG files for templates and images by alias key.
 */
public class CatalogProvider
    extends ContentProvider
{
    
    // Databasehelper
    SQLiteOpenHelper obj_dbHelper;

    // UriMatcher
    private static final UriMatcher sUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    // UriMatcher-Konstanten
    private static final int PRODUCTS                           = 100;
    /**
     * Codes are grouped per table in blocks of one hundred, so declaration order inside a block
     * does not matter. Each value only has to be unique, because every switch below compares
     * against these codes, and UriMatcher.NO_MATCH (-1) never collides with them.
     */
    private static final int PRODUCTS_ALIASKEY                  = 102;
    private static final int PRODUCTS_ID                        = 101;

    /**
     * The template group holds plain table URIs (TEMPLATES, TEMPLATES_ID, TEMPLATES_ALIASKEY) and
     * read-only join URIs (CATEGORY, PRODUCT_START, PRODUCT), which only queryBuilder resolves.
     */
    private static final int TEMPLATES                          = 200;
    private static final int TEMPLATES_ALIASKEY                 = 202;
    private static final int TEMPLATES_CATEGORY                 = 203;
    /**
     * Same SQL as TEMPLATES_PRODUCT, but query caps it to one row, so getType reports it as a
     * single item.
     */
    private static final int TEMPLATES_PRODUCT_START            = 204;
    private static final int TEMPLATES_PRODUCT                  = 205;
    private static final int TEMPLATES_ID                       = 201;

    /**
     * Image and text configs can be addressed by row id or by the alias key of the template they
     * belong to.
     */
    private static final int TEMPLATE_IMAGE_CONFIGS             = 300;
    private static final int TEMPLATE_IMAGE_CONFIGS_ID          = 301;
    private static final int TEMPLATE_IMAGE_CONFIGS_TEMPLATE_ALIASKEY = 302;
                                                                 
    private static final int TEMPLATE_TEXT_CONFIGS              = 400;
    private static final int TEMPLATE_TEXT_CONFIGS_ID           = 401;
    private static final int TEMPLATE_TEXT_CONFIGS_TEMPLATE_ALIASKEY = 402;

    /**
     * LISTCATEGORIES_PRODUCT selects every category of one product, while LISTCATEGORIES_ALIASKEY
     * selects one category.
     */
    private static final int LISTCATEGORIES                     = 500;
    private static final int LISTCATEGORIES_ID                  = 501;
    private static final int LISTCATEGORIES_ALIASKEY            = 502;
    private static final int LISTCATEGORIES_PRODUCT             = 503;

    /**
     * Link table between templates and list categories; the TEMPLATES_CATEGORY join reads it.
     */
    private static final int TEMPLATES_2_LISTCATEGORIES = 600;
    private static final int TEMPLATES_2_LISTCATEGORIES_ID      = 601;

    /**
     * Both product order codes get a fixed sort order in query; PRODUCTORDERDETAILS reads a view
     * and cannot be written.
     */
    private static final int PRODUCTORDER                = 700;
    
    private static final int PRODUCTORDERDETAILS         = 800;
    
    /**
     * From here the alias-key codes match a bare second path segment, without an "aliaskey"
     * segment in front.
     */
    private static final int PRODUCTGROUPS               = 900;
    private static final int PRODUCTGROUPS_ALIASKEY      = 901;
    
    /**
     * Product group details are a view, resolved only by queryBuilder, so this code exists for
     * reads alone.
     */
    private static final int PRODUCTGROUPDETAILS         = 1000;
    private static final int PRODUCTGROUPDETAILS_ALIASKEY= 1001;
    
    private static final int PRODUCT2PRODUCTGROUPS         = 1100;
    private static final int PRODUCT2PRODUCTGROUPS_ALIASKEY= 1101;
    
    /**
     * The IMAGES_ALIASKEY code also addresses PNG files through openFile and getStreamTypes.
     */
    private static final int IMAGES                        = 1200;
    private static final int IMAGES_ID                     = 1201;
    private static final int IMAGES_ALIASKEY               = 1202;
    
    // UriMatcher-Integration
    static
    {
        // In these patterns "#" matches one numeric path segment and "*" matches one segment of
        // any text. The id and alias patterns differ in segment count, so "products/7" and
        // "products/aliaskey/x" never compete.
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "products", PRODUCTS );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "products/#", PRODUCTS_ID );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "products/aliaskey/*", PRODUCTS_ALIASKEY );

        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates", TEMPLATES );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates/#", TEMPLATES_ID );
        // The same URI addresses the template row (query, update, delete) and its preview PNG
        // (openFile).
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates/aliaskey/*", TEMPLATES_ALIASKEY );
        // For templates/category/P/C the segments are [templates, category, P, C]; queryBuilder
        // reads P at index 2 and C at index 3.
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates/category/*/*", TEMPLATES_CATEGORY );
        // The literal segments "start" and "product" keep these two patterns apart from "aliaskey"
        // and "category".
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates/start/*", TEMPLATES_PRODUCT_START );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates/product/*", TEMPLATES_PRODUCT );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templateimageconfigs", TEMPLATE_IMAGE_CONFIGS );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templateimageconfigs/#", TEMPLATE_IMAGE_CONFIGS_ID );
        // The last segment here is a template alias key, not a config id, so it selects every
        // config of that template.
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templateimageconfigs/templateAliaskey/*", TEMPLATE_IMAGE_CONFIGS_TEMPLATE_ALIASKEY );

        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templatetextconfigs", TEMPLATE_TEXT_CONFIGS );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templatetextconfigs/#", TEMPLATE_TEXT_CONFIGS_ID );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templatetextconfigs/templateAliaskey/*", TEMPLATE_TEXT_CONFIGS_TEMPLATE_ALIASKEY );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "listcategories", LISTCATEGORIES );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "listcategories/#", LISTCATEGORIES_ID );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "listcategories/aliaskey/*", LISTCATEGORIES_ALIASKEY );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "listcategories/product/*", LISTCATEGORIES_PRODUCT );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates2listcategories", TEMPLATES_2_LISTCATEGORIES );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "templates2listcategories/#", TEMPLATES_2_LISTCATEGORIES_ID );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "productorder", PRODUCTORDER );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "productorderdetails", PRODUCTORDERDETAILS );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "productgroups", PRODUCTGROUPS );
        // "*" accepts any segment, numbers included, so "productgroups/5" also lands here and 5 is
        // used as an alias key.
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "productgroups/*", PRODUCTGROUPS_ALIASKEY );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "productgroupdetails", PRODUCTGROUPDETAILS );
        // Resolved only in queryBuilder, against the details view.
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "productgroupdetails/*", PRODUCTGROUPDETAILS_ALIASKEY );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "product2productgroups", PRODUCT2PRODUCTGROUPS );
        // The segment is a product group alias key; every link row of that group matches it.
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "product2productgroups/*", PRODUCT2PRODUCTGROUPS_ALIASKEY );
        
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "images", IMAGES );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "images/#", IMAGES_ID );
        sUriMatcher.addURI( "com.fendedex.designer.catalog", "images/aliaskey/*", IMAGES_ALIASKEY );
        
    }
    
    /**
     * Builder für Insert erstellen
     * 
     * @param obj_uri Uri
     * @param int_match Uri-Muster
     * @return SelectionBuilder
     */
    private SelectionBuilder insertBuilder(
        final Uri obj_uri,
        final int int_match )
    {
        // Only collection URIs are valid insert targets. An item URI (with id or alias key) or a
        // view URI has no case here and throws.
        SelectionBuilder obj_result = new SelectionBuilder();

        switch (int_match)
        {
            case PRODUCTS:
                obj_result.table( "pso_products" );
                break;

            case TEMPLATE_IMAGE_CONFIGS:
                obj_result.table( "pso_templateimageconfigs" );
                break;

            case TEMPLATES:
                obj_result.table( "pso_templates" );
                break;

            case TEMPLATE_TEXT_CONFIGS:
                obj_result.table( "pso_templatetextconfigs" );
                break;
                
            case LISTCATEGORIES:
                obj_result.table( "pso_listcategories" );
                break;
                
            case PRODUCTORDER:
                obj_result.table( "pso_productorder" );
                break;
                
            case PRODUCTGROUPS:
                obj_result.table( "pso_productgroups" );
                break;

            case PRODUCT2PRODUCTGROUPS:
                obj_result.table( "pso_product2productgroups" );
                break;
                
            case TEMPLATES_2_LISTCATEGORIES:
                obj_result.table( "pso_template2listcategories" );
                break;

            case IMAGES:
                obj_result.table( "pso_images" );
                break;
                
            default:
                // NO_MATCH (-1) from an unknown URI also ends here. So insertBuilder is where
                // every unresolvable URI fails, including for query, update and delete through the
                // fallbacks.
                throw new IllegalArgumentException( "Unsupported URI: " + obj_uri );
        }

        return obj_result;
    }

    /**
     * Builder für Update und Delete erstellen
     * 
     * @param obj_uri Uri
     * @param int_match Uri-Muster
     * @return SelectionBuilder
     */
    private SelectionBuilder updateDeleteBuilder(
        final Uri obj_uri,
        final int int_match )
    {

        // Item URIs become a where clause bound to the last path segment. Other codes fall through
        // to insertBuilder, so update or delete on a collection URI is limited only by the
        // caller's selection.
        SelectionBuilder obj_result = new SelectionBuilder();

        switch (int_match)
        {
            case PRODUCTS_ID:
                // The id is passed as a bound argument, never spliced into the SQL text, e.g.
                // products/42 gives "_id = ?" with "42".
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_products" );
                break;
            case PRODUCTS_ALIASKEY:
                obj_result.where( "PRODUCT_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_products" );
                break;
                

            case TEMPLATE_IMAGE_CONFIGS_ID:
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_templateimageconfigs" );
                break;
            case TEMPLATE_IMAGE_CONFIGS_TEMPLATE_ALIASKEY:
                obj_result.where( "TEMPLATE_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_templateimageconfigs" );
                break;

            case TEMPLATES_ID:
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_templates" );
                break;
            case TEMPLATES_ALIASKEY:
                obj_result.where( "TEMPLATE_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_templates" );
                break;

            case TEMPLATE_TEXT_CONFIGS_ID:
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_templatetextconfigs" );
                break;
            case TEMPLATE_TEXT_CONFIGS_TEMPLATE_ALIASKEY:
                obj_result.where( "TEMPLATE_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_templatetextconfigs" );
                break;
                
            case LISTCATEGORIES_ID:
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_listcategories" );
                break;
            case LISTCATEGORIES_ALIASKEY:
                obj_result.where( "LISTCATEGORIE_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_listcategories" );
                break;
            case LISTCATEGORIES_PRODUCT:
                // Filters categories by the product's alias key, so an update or delete here
                // touches every category of that product.
                obj_result.where( "PRODUCT_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_listcategories" );
                break;
                
            case PRODUCTGROUPS_ALIASKEY:
                obj_result.where( "PRODUCTGROUP_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_productgroups" );
                break;

            case PRODUCT2PRODUCTGROUPS_ALIASKEY:
                // Filters by group alias key, so a delete on product2productgroups/G removes all
                // product links of group G.
                obj_result.where( "PRODUCTGROUP_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_product2productgroups" );
                break;

            case TEMPLATES_2_LISTCATEGORIES_ID:
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_template2listcategories" );
                break;
                
            case IMAGES_ID:
                obj_result.where( "_id = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_images" );
                break;
            case IMAGES_ALIASKEY:
                obj_result.where( "IMAGE_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                obj_result.table( "pso_images" );
                break;

            default:
                // Collection URIs and unknown codes are resolved, or rejected, by insertBuilder.
                obj_result = insertBuilder( obj_uri, int_match );
        }

        return obj_result;
    }

    /**
     * Builder für Query erstellen
     * 
     * @param obj_uri Uri
     * @param int_match Uri-Muster
     * @return SelectionBuilder
     */
    private SelectionBuilder queryBuilder(
        final Uri obj_uri,
        final int int_match )
    {
        // Top layer of the fallback chain: joins, subselects and views are handled here. Any other
        // code goes on to updateDeleteBuilder, so every URI that can be written can also be
        // queried, while the query-only URIs cannot be written.
        SelectionBuilder obj_result = new SelectionBuilder();

        switch (int_match)
        {
            case TEMPLATES_CATEGORY:
                // Example: templates/category/shirt/front gives PRODUCT_ALIASKEY "shirt" from
                // index 2 and LISTCATEGORIE_ALIASKEY "front" from index 3.
                List<String> obj_pathParts = obj_uri.getPathSegments();
                // The join starts from the link table, so only templates linked to some category
                // appear; query narrows the columns to pso_templates.*.
                obj_result.table( "pso_template2listcategories LEFT JOIN pso_templates"
                    + " USING ( TEMPLATE_ALIASKEY ) LEFT JOIN pso_listcategories"
                    + " ON ( pso_listcategories._id = LISTCATEGORIE_ID )" );
                obj_result.where( "PRODUCT_ALIASKEY = ?", obj_pathParts.get( 2 ) );
                obj_result.where( "LISTCATEGORIE_ALIASKEY = ?", obj_pathParts.get( 3 ) );
                break;
                
            case TEMPLATES_PRODUCT_START:
                // The alias key is built into the SQL text, so sqlEscapeString quotes it and
                // doubles inner quotes, e.g. o'x becomes 'o''x'. DISTINCT collapses a template
                // listed in several categories into one row. Rows are ordered by category
                // position, then by the template's position inside that category.
                String str_subselect = "SELECT DISTINCT pso_templates.* " 
                        + " FROM pso_templates LEFT JOIN pso_template2listcategories"
                        + " USING ( TEMPLATE_ALIASKEY ) LEFT JOIN pso_listcategories"
                        + " ON ( pso_listcategories._id = LISTCATEGORIE_ID )" 
                        + " WHERE PRODUCT_ALIASKEY = " + DatabaseUtils.sqlEscapeString( obj_uri.getLastPathSegment() )
                        + " ORDER BY LISTCATEGORIE_POSITION ASC" 
                        + ", TEMPLATE2LISTCATEGORIE_POSITION ASC";
                    // Parentheses make the subselect act as the table of the outer SELECT, so the
                    // caller's selection filters the subselect's rows.
                    obj_result.table( "( " + str_subselect + " )" );
                break;
                
            case TEMPLATES_PRODUCT:
                // Same statement as the start case; here query applies no limit, so every template
                // of the product is returned in category order.
                str_subselect = "SELECT DISTINCT pso_templates.* " 
                        + " FROM pso_templates LEFT JOIN pso_template2listcategories"
                        + " USING ( TEMPLATE_ALIASKEY ) LEFT JOIN pso_listcategories"
                        + " ON ( pso_listcategories._id = LISTCATEGORIE_ID )" 
                        + " WHERE PRODUCT_ALIASKEY = " + DatabaseUtils.sqlEscapeString( obj_uri.getLastPathSegment() )
                        + " ORDER BY LISTCATEGORIE_POSITION ASC" 
                        + ", TEMPLATE2LISTCATEGORIE_POSITION ASC";
                    obj_result.table( "( " + str_subselect + " )" );
                break;
            
            case PRODUCTORDERDETAILS:
                // The vpso_ views are only reachable here; insertBuilder and updateDeleteBuilder
                // have no case for them, so writes to these URIs throw.
                obj_result.table(  "vpso_productorderdetails" );
                break;
                
            case PRODUCTGROUPDETAILS:
                obj_result.table(  "vpso_productgroupdetails" );
                break;
                
            case PRODUCTGROUPDETAILS_ALIASKEY:
                obj_result.table(  "vpso_productgroupdetails" );
                // The group alias key is bound as an argument against the view, unlike the escaped
                // literal used in the subselects.
                obj_result.where( "PRODUCTGROUP_ALIASKEY = ?", obj_uri.getLastPathSegment() );
                break;
                
            default:
                obj_result = updateDeleteBuilder( obj_uri, int_match );
        }

        return obj_result;
    }

    @Override
    public boolean onCreate()
    {
        // The helper comes from CatalogDatabase.getInstance, so the provider shares one helper
        // obtained from that call. Returning true tells the platform the provider loaded.
        this.obj_dbHelper = CatalogDatabase.getInstance( getContext() );
        return true;
    }

    @Override
    public Cursor query(
        final Uri uri,
        String[] projections,
        final String selection,
        final String[] selectionArgs,
        String sortOrder )
    {
        CatalogContract.hasCallerIsSyncAdapterParameter( uri );

        // The match decides the URI-specific overrides below before queryBuilder resolves table
        // and where clause.
        final int int_match = sUriMatcher.match( uri );
        // A null limit means no LIMIT clause; only the start URI sets one.
        String str_limit = null;

        switch (int_match)
        {
            case TEMPLATES_CATEGORY:
                // The caller's projection is replaced, so the join returns only template columns
                // and none of the link or category tables.
                projections = new String[] { "pso_templates.*" };
                break;
            case TEMPLATES_PRODUCT_START:
                // SQLite form "offset,count": skip none and take one, i.e. the first template in
                // category order.
                str_limit = "0,1";
                break;
                
            case TEMPLATE_TEXT_CONFIGS_TEMPLATE_ALIASKEY:
                projections = new String[] { "pso_templatetextconfigs.*" };
                break;
                
            case PRODUCTORDER:
            case PRODUCTORDERDETAILS:
                // The caller's sort order is replaced, so these URIs always come back by
                // PRODUCTORDER_POSITION.
                sortOrder = "PRODUCTORDER_POSITION ASC";
                break;
        }

        // Tabelle und Selektion setzen
        final SelectionBuilder obj_selectionBuilder = queryBuilder( uri, int_match );
        // The caller's selection and arguments are added on top of the conditions taken from the
        // URI.
        obj_selectionBuilder.where( selection, selectionArgs );
        final SQLiteDatabase obj_db = this.obj_dbHelper.getWritableDatabase();
        final Cursor obj_cursor = obj_selectionBuilder.query( obj_db, projections, sortOrder, str_limit );
        // Every cursor watches the whole catalogue, because views and joins read tables that other
        // URIs write.
        if (obj_cursor != null)
        {
            obj_cursor.setNotificationUri( getContext().getContentResolver(), CatalogContract.BASE_CONTENT_URI );
        }
        return obj_cursor;
    }

    @Override
    public String getType(
        final Uri uri )
    {
        // Collection URIs give a "dir" MIME type and single-row URIs an "item" type.
        String str_result = null;
        
        switch (sUriMatcher.match( uri ))
        {
            case PRODUCTS:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_products";
                break;
                
            case PRODUCTS_ID:
            case PRODUCTS_ALIASKEY:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_products";
                break;
                
            case TEMPLATES:
            case TEMPLATES_CATEGORY:
            case TEMPLATES_PRODUCT:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_templates";
                break;
                
            case TEMPLATES_ALIASKEY:
            case TEMPLATES_ID:
            // The start URI is limited to one row in query, so it counts as an item.
            case TEMPLATES_PRODUCT_START:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_templates";
                break;
                
            case TEMPLATE_IMAGE_CONFIGS:    
            case TEMPLATE_IMAGE_CONFIGS_TEMPLATE_ALIASKEY:    
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_templateconfigimages";
                break;
                
            case TEMPLATE_IMAGE_CONFIGS_ID:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_templateconfigimages";
                break;
                
            case TEMPLATE_TEXT_CONFIGS:
            case TEMPLATE_TEXT_CONFIGS_TEMPLATE_ALIASKEY:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_templateconfigtexts";
                break;
            case TEMPLATE_TEXT_CONFIGS_ID:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_templateconfigtexts";
                break;
                
            case LISTCATEGORIES:
            case LISTCATEGORIES_PRODUCT:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_listcategories";
                break;
            case LISTCATEGORIES_ID:
            case LISTCATEGORIES_ALIASKEY:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_listcategories";
                break;
                
            case TEMPLATES_2_LISTCATEGORIES:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_templates2listcategories";
                break;
            case TEMPLATES_2_LISTCATEGORIES_ID:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_templates2listcategories";
                break;
            case PRODUCTORDER:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_productorder";
                break;
                
            case PRODUCTORDERDETAILS:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_productorderdetails";
                break;
                
            case PRODUCTGROUPS:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_productgroups";
                break;
            case PRODUCTGROUPS_ALIASKEY:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_productgroups";
                break;
                
            case PRODUCT2PRODUCTGROUPS:
            // An alias key here selects all links of one group, so both codes are collections.
            case PRODUCT2PRODUCTGROUPS_ALIASKEY:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_product2productgroups";
                break;

            case IMAGES:
                str_result = "vnd.android.cursor.dir/vnd.de.fendedex.designer.catalog_images";
                break;
            case IMAGES_ID:
            case IMAGES_ALIASKEY:
                str_result = "vnd.android.cursor.item/vnd.de.fendedex.designer.catalog_images";
                break;
                
            default:
                // Unknown URIs, NO_MATCH included, throw rather than returning a type.
                throw new IllegalArgumentException( "Unsupported URI: " + uri );
        }

        return str_result;
    }

    @Override
    public String[] getStreamTypes(
        final Uri uri,
        final String mimeTypeFilter )
    {
        // Only template and image alias-key URIs have files behind them (see openFile), all stored
        // as PNG.
        switch (sUriMatcher.match( uri ))
        {
            case TEMPLATES_ALIASKEY:
            case IMAGES_ALIASKEY:
                return new String[] { "image/png" };
            default:
                throw new IllegalArgumentException( "Unsupported URI: " + uri );
        }
    }

    @Override
    public Uri insert(
        final Uri uri,
        final ContentValues values )
    {
        // Holds the row id from the insert; -1 marks a failed insert.
        long int_id = 0;

        // ContentValues prüfen
        if (values.size() == 0)
        {
            // Empty values are rejected before the URI is matched.
            throw new IllegalArgumentException( "values must not be empty." );
        }

        // Builder für Insert ermitteln
        final int int_match = sUriMatcher.match( uri );
        // insertBuilder throws for item, view and unknown URIs, so insert only reaches the
        // database for collection URIs.
        final SelectionBuilder obj_insertBuilder = insertBuilder( uri, int_match );

        // Insert ausführen
        final SQLiteDatabase obj_db = this.obj_dbHelper.getWritableDatabase();
        int_id = obj_insertBuilder.insert( obj_db, values );

        // Uri mit ID zurückgeben
        Uri obj_result = Uri.withAppendedPath( uri, String.valueOf( int_id ) );
        // On success the new id is appended to the given URI, e.g. products plus id 7 gives
        // products/7. On -1 the result is null and observers are not notified.
        if (int_id == -1)
        {
            obj_result = null;
        }
        else
        {
            notifyChange();
        }

        return obj_result;
    }

    @Override
    public int delete(
        final Uri uri,
        final String selection,
        final String[] selectionArgs )
    {

        // Builder für Delete ermitteln
        final int int_match = sUriMatcher.match( uri );
        // Item URIs add their id or alias-key condition; collection URIs rely on the caller's
        // selection alone.
        final SelectionBuilder obj_selectionBuilder = updateDeleteBuilder( uri, int_match );
        obj_selectionBuilder.where( selection, selectionArgs );

        // Delete ausführen
        final SQLiteDatabase obj_db = this.obj_dbHelper.getWritableDatabase();
        final int int_count = obj_selectionBuilder.delete( obj_db );
        // Observers are notified whatever the count, zero included.
        notifyChange();
        return int_count;
    }

    @Override
    public int update(
        final Uri uri,
        final ContentValues values,
        final String selection,
        final String[] selectionArgs )
    {

        // Builder für Update ermitteln
        final int int_match = sUriMatcher.match( uri );
        // Same URI resolution as delete, so an item URI updates only the matching rows.
        final SelectionBuilder obj_selectionBuilder = updateDeleteBuilder( uri, int_match );
        obj_selectionBuilder.where( selection, selectionArgs );

        // Update ausführen
        final SQLiteDatabase obj_db = this.obj_dbHelper.getWritableDatabase();
        final int int_count = obj_selectionBuilder.update( obj_db, values );
        // As with delete, notification does not depend on how many rows changed.
        notifyChange();
        return int_count;
    }

    @Override
    public ContentProviderResult[] applyBatch(
        final ArrayList<ContentProviderOperation> operations )
        throws OperationApplicationException
    {
        final SQLiteDatabase db = this.obj_dbHelper.getWritableDatabase();
        // All operations share one transaction. The database from the helper is used for both the
        // batch and the single calls the operations make.
        db.beginTransaction();
        // One notification for the whole batch, sent after it ends.
        is_inBatch.set( Boolean.TRUE );
        try
        {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++)
            {
                // apply calls back into this provider's insert, update or delete. Earlier results
                // are passed in so an operation can refer back to the row ids created before it.
                results[i] = operations.get( i ).apply( this, results, i );
            }
            // Reached only if no operation threw. Otherwise endTransaction rolls back every
            // operation of the batch.
            db.setTransactionSuccessful();
            return results;
        }
        finally
        {
            // The order is fixed: end the transaction, clear the flag, then notify. If
            // notifyChange ran before the flag was cleared, it would be suppressed, and observers
            // would see no change after the batch.
            db.endTransaction();
            is_inBatch.set( Boolean.FALSE );
            notifyChange();
        }
    }

    /** True on the thread running applyBatch, so its single operations do not notify. */
    private final ThreadLocal<Boolean> is_inBatch = new ThreadLocal<Boolean>();

    /**
     * Notifies every observer of the catalogue. Cursors watch BASE_CONTENT_URI (see query), so
     * loaders reload after any write, e.g. after a sync.
     */
    private void notifyChange()
    {
        // Boolean.TRUE.equals also covers a thread that never set the flag (null), so single calls
        // outside a batch notify.
        if (!Boolean.TRUE.equals( is_inBatch.get() ))
        {
            getContext().getContentResolver().notifyChange( CatalogContract.BASE_CONTENT_URI, null );
        }
    }

    @Override
    public ParcelFileDescriptor openFile(
        final Uri uri,
        final String str_mode )
        throws FileNotFoundException
    {
        File obj_folder;
        
        final int match = sUriMatcher.match( uri );
        int int_mode = 0;
        
        // Mode strings map to ParcelFileDescriptor flags. "w" and "wt" both create and truncate,
        // "wa" appends, and "rw" creates without truncating.
        if ( "r".equals( str_mode ) ) 
        {
            int_mode = ParcelFileDescriptor.MODE_READ_ONLY;
        } 
        else if ( "w".equals( str_mode ) || "wt".equals( str_mode ) ) 
        {
            int_mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } 
        else if ( "wa".equals( str_mode ) ) 
        {
            int_mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        } 
        else if ( "rw".equals( str_mode ) ) 
        {
            int_mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } 
        else if ( "rwt".equals( str_mode ) ) 
        {
            int_mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } 
        else 
        {
            // An unknown mode is rejected before the URI is checked.
            throw new IllegalArgumentException( "Bad mode '" + str_mode + "'" );
        }
        
        final ParcelFileDescriptor descriptor;
        
        switch (match) 
        {
            case TEMPLATES_ALIASKEY:
            {
                // The folder is created if missing, so opening for write works before any file
                // exists in it.
                obj_folder = FolderUtil.templatePreviewImages( this.getContext() );
                if ( !obj_folder.exists() ) 
                {
                    obj_folder.mkdirs();
                }
                // The alias key becomes the file name, e.g. templates/aliaskey/abc opens abc.png
                // in the template preview folder. Opening in read mode a file that does not exist
                // throws FileNotFoundException.
                descriptor = ParcelFileDescriptor.open( fileInFolder( obj_folder, uri.getLastPathSegment() + ".png" ), int_mode );
                break;
            }
            
            case IMAGES_ALIASKEY:
            {
                // Images use their own folder from FolderUtil, but the same file naming and folder
                // check.
                obj_folder = FolderUtil.image( this.getContext() );
                if ( !obj_folder.exists() ) 
                {
                    obj_folder.mkdirs();
                }
                descriptor = ParcelFileDescriptor.open( fileInFolder( obj_folder, uri.getLastPathSegment() + ".png" ), int_mode );
                break;
            }
            
            default:
            {
                // Any other URI throws UnsupportedOperationException here, not the
                // IllegalArgumentException that getType and getStreamTypes use.
                throw new UnsupportedOperationException( "Unknown uri: " + uri );
            }
        }

        return descriptor;
    }

    /**
     * Datei innerhalb eines Ordners ermitteln
     * 
     * @param obj_folder Ordner
     * @param str_name Dateiname
     * @return Datei
     * @throws FileNotFoundException wenn die Datei nicht im Ordner liegt
     */
    private static File fileInFolder(
        final File obj_folder,
        final String str_name )
        throws FileNotFoundException
    {
        // Builds the file from a path segment, then confirms it really lies inside the folder
        // before openFile opens it.
        final File obj_file = new File( obj_folder, str_name );
        String str_base;
        String str_path;
        try
        {
            // Canonical paths resolve ".." and symbolic links, so the comparison below sees the
            // real locations.
            str_base = obj_folder.getCanonicalPath();
            str_path = obj_file.getCanonicalPath();
        }
        catch (IOException e)
        {
            // IOException is turned into FileNotFoundException to fit the checked exception
            // openFile declares.
            throw new FileNotFoundException( e.getMessage() );
        }
        // Appending the separator keeps a sibling folder from passing, e.g. base /data/img must
        // not accept /data/img2/x.png.
        if ( !str_base.endsWith( File.separator ) )
        {
            str_base = str_base + File.separator;
        }
        // Example: the name "../db.png" resolves outside the folder, fails the prefix test and
        // throws.
        if ( !str_path.startsWith( str_base ) )
        {
            throw new FileNotFoundException( "Invalid file name: " + str_name );
        }
        return obj_file;
    }

}
