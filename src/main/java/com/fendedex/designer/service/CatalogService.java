/*
 * Runs catalog syncs one intent at a time on the IntentService worker thread and sends a single
 * status code back through the ResultReceiver carried in the intent. onHandleIntent first checks
 * connectivity, then picks the product sync, the template sync or both by the intent action. Each
 * sync step reads the oldest sync timestamp of its table and skips the server when that is under a
 * day old; otherwise it asks for changes since then and turns the JSON into
 * ContentProviderOperations. onCreate builds the client that every request uses. Codes from the
 * steps are combined with Math.min, so 200 and 304 give 200, and 600 marks a failure on this side.
 */
package com.fendedex.designer.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.io.ProductHandler;
import com.fendedex.designer.io.TemplateHandler;
import com.fendedex.designer.provider.CatalogContract;
import com.fendedex.plt.authentication.PltAuthenticator;
import com.fendedex.plt.authentication.PltJwtAuthenticator;
import com.fendedex.plt.client.PltApplicationInfo;
import com.fendedex.plt.client.PltClient;
import com.fendedex.plt.client.PltException;
import com.fendedex.plt.client.PltResponse;
import com.fendedex.plt.impl.PltCatalogue;
import com.fendedex.plt.impl.PltDesigner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogService extends IntentService
{   
      
    /**
     * Extra key for the ResultReceiver. onHandleIntent removes it before returning the intent's
     * remaining extras, so the result Bundle carries the request id but not the receiver itself.
     */
    public static final String ARG_RESULT_RECEIVER    =   "com.fendedex.designer.service.CatalogService.ARG_RESULT_RECEIVER";
    /**
     * Extra key for the request id. The service never reads it but returns it among the extras,
     * and CatalogServiceHelper uses it to match the result to its pending request.
     */
    public static final String ARG_REQUEST_ID         =   "com.fendedex.designer.service.CatalogService.ARG_REQUEST_ID";
    
    /**
     * Used both as the JWT client id and as the client argument of the product order request.
     */
    private static final String CLIENT_ID                   =   "androidapp";
    /**
     * Asset file name that onCreate opens as the key stream for the JWT authenticator.
     */
    private static final String KEY_FILE                    =   "privKey.pk8.pem";
    /** scopes to use in jwt */
    private static final Collection<String> SCOPE               =   Arrays.asList("pltcommon", "psowebapi", "pltdesigner", "pltcatalogue");
    
    
    /**
     * ACTION_SYNC_FULL runs the product sync and then the template sync. Any action not matched in
     * onHandleIntent gets status 600 without syncing.
     */
    public static final String ACTION_SYNC_FULL             =   "com.fendedex.designer.service.CatalogService.ACTION_SYNC_FULL";
    public static final String ACTION_SYNC_TEMPLATES        =   "com.fendedex.designer.service.CatalogService.ACTION_SYNC_TEMPLATES";
    public static final String ACTION_SYNC_PRODUCTS         =   "com.fendedex.designer.service.CatalogService.ACTION_SYNC_PRODUCTS";
    
    
    /** set this to force a sync also if internet connection must be saved */
    public static final String EXTRA_FORCE_SYNC             =   "com.fendedex.designer.service.CatalogService.EXTRA_FORCE_SYNC";
    
    
    /**
     * Built in onCreate from the package version and Build fields, then passed to the client.
     */
    protected PltApplicationInfo    obj_appInfo;
    
    protected PltAuthenticator      obj_authenticator;
    
    /**
     * Created once in onCreate and shared by every request of every sync step.
     */
    protected PltClient             obj_client;
    
    /**
     * Replaced by a new handler on each syncTemplateList call; syncTemplate and
     * syncTemplateCategories use it, so they only work when called through syncTemplateList.
     */
    private TemplateHandler         obj_templateHandler;
    
    public CatalogService()
    {
        // Names the worker thread. IntentService hands it one intent at a time, so two syncs never
        // run at once.
        super("CatalogService");       
    }
   
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Kept when the package lookup fails, which yields the parts 0.0 and 0.0.
        String  str_versionName =   "0.0.0.0";
        try
        {
            str_versionName =   this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException exception )
        {
            /* should never be the case */
        }
        
        ArrayList<String>   aStr_versionParts       =   new ArrayList<String>();
        // split takes a regex, so the dot is escaped to split on literal dots.
        Collections.addAll( aStr_versionParts,  str_versionName.split("\\.") );
        
        // Pads to four parts so the get calls below cannot go out of range. For example, "2.1"
        // gives [2, 1, 0, 0], sent as "2.1" and "0.0". Any parts past the fourth are ignored.
        while( aStr_versionParts.size() < 4 )
        {
            aStr_versionParts.add("0");
        }
        
        this.obj_appInfo    =   new PltApplicationInfo(
            "android_" + android.os.Build.VERSION.SDK_INT,
            aStr_versionParts.get(0) + "." + aStr_versionParts.get(1),
            aStr_versionParts.get(2) + "." + aStr_versionParts.get(3),
            android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "(" + android.os.Build.DEVICE + ")"
        );
        
        try 
        {
            this.obj_authenticator  =   new PltJwtAuthenticator( CLIENT_ID, this.getResources().getAssets().open(KEY_FILE), SCOPE );
        } catch (InvalidKeySpecException | IOException exception ) {
            // TODO handle certificate exception
        }
        
        // Uses the authenticator from the block above as it stands after that block.
        this.obj_client =   new PltClient( this.obj_appInfo, this.obj_authenticator );
    }
    
    
    /**
     * Creates a fresh TemplateHandler and fills one shared batch with templates and then
     * categories. The handler's finish adds its own operations, and the whole batch goes to a
     * single applyBatch call. Returns the lower of the two step codes, or 600 when applying the
     * batch throws.
     */
    protected int syncTemplateList( Intent obj_intent )
    {
        this.obj_templateHandler   =   new TemplateHandler( this );
        // init runs before either step hands data to the handler, and finish runs after both.
        this.obj_templateHandler.init();
        
        ArrayList<ContentProviderOperation>  obj_batch          =   new ArrayList<>();
       
        int                 int_statusCode          =   this.syncTemplate( obj_batch );
        int_statusCode                              =   Math.min( int_statusCode, this.syncTemplateCategories( obj_batch ) );
        
        
        // Runs before applyBatch, so whatever finish adds is applied together with the step
        // operations.
        this.obj_templateHandler.finish(obj_batch);

        try {
            this.getContentResolver().applyBatch( "com.fendedex.designer.catalog", obj_batch );
        } catch (final RemoteException exception) {
            exception.printStackTrace();
            // 600 is the code CatalogServiceHelper reports through onFault, a failure on this side
            // rather than a server error.
            int_statusCode  =   600;
        } catch (final OperationApplicationException exception) {
            exception.printStackTrace();
            int_statusCode  =   600;
        }
        obj_batch.clear();
        return int_statusCode;
    }
    
    
    /**
     * Pages through the image gallery from page 1 up to the page_count given by the server. Each
     * 200 page is passed to the TemplateHandler, and a 304 adds an operation that stamps
     * TEMPLATE_SYNCED. The result is the lowest code seen over all pages.
     */
    private int syncTemplate( ArrayList<ContentProviderOperation>obj_batch )
    {
        final Uri           obj_providerUri       =   CatalogContract.addCallerIsSyncAdapterParameter( CatalogContract.Templates.CONTENT_URI );   
        final String[]      str_queryFieldNames     =   new String[]{
            "TEMPLATE_SYNCED"
        };

        // Stays 0 when the table is empty, so the day check below always lets the request through
        // and asks for everything since 0.
        long        int_lastSynced      =   0;
        int         int_currentPage     =   1;
        int         int_totalPage       =   1;
        // Starts above 200 and 304 so that Math.min takes the first real page code. The loop runs
        // at least once, because page 1 is never past the initial total of 1.
        int         int_statusCode      =   HttpURLConnection.HTTP_NOT_FOUND;
        
        Cursor      obj_cursor  =   this.getContentResolver().query(
            obj_providerUri,
            str_queryFieldNames, null, null,
            "TEMPLATE_SYNCED ASC"
        );
        
        // Rows are sorted ascending by TEMPLATE_SYNCED, so the first row holds the oldest stamp. A
        // single row synced long ago therefore triggers a refresh of the whole list.
        if( obj_cursor.moveToNext() )
        {
            int_lastSynced  =   obj_cursor.getLong( 0 );
        }
        
        obj_cursor.close();
        
        // Taken before any request and written as the new stamp on a 304.
        long    int_synced      =   System.currentTimeMillis();
        
        // synced less than a day ago
        if( int_synced - int_lastSynced < DateUtils.DAY_IN_MILLIS )
        {
            // For example, a template synced 23 hours ago is skipped and reported as 304 without a
            // request.
            int_statusCode  =    HttpURLConnection.HTTP_NOT_MODIFIED;
        }
        else
        {
            
            // The total is only updated from a 200 page. If page 1 returns 304 or an error, the
            // total stays 1 and the loop ends. If page 1 returns page_count 3, pages 2 and 3
            // follow.
            while( int_currentPage <= int_totalPage )
            {
                // The fixed "de" argument is sent on every page, along with the time of the last
                // sync.
                PltResponse obj_response    =   PltDesigner.getImageGallery(
                    this.obj_client, "de", int_currentPage, int_lastSynced
                );
                
                switch( obj_response.int_statusCode )
                {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            JSONObject            obj_jsonResponse      =   new JSONObject( obj_response.str_content );
                            // Falls back to 1 when page_count is absent, which ends the loop after
                            // the current page.
                            int_totalPage                               =   obj_jsonResponse.optInt( "page_count", 1 );

                            // A missing _embedded or imagegallery throws JSONException, which is
                            // logged below. The page then adds nothing, but its 200 still counts
                            // toward the result.
                            JSONArray             obj_templateList      =   obj_jsonResponse.getJSONObject( "_embedded" ).getJSONArray( "imagegallery" );
                            
                            this.obj_templateHandler.processTemplate(obj_templateList, obj_batch);
                            
                        } catch (final JSONException exception) {
                            exception.printStackTrace();
                        }
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        // Has no selection, so every row at this URI gets the new stamp, and the
                        // next call within a day skips the server.
                        obj_batch.add(
                            ContentProviderOperation.newUpdate(obj_providerUri)
                                .withValue("TEMPLATE_SYNCED", int_synced)
                                .build()
                        );
                        break;
                }
                // For example, pages returning 200 and then 500 give 200.
                int_statusCode  =   Math.min( int_statusCode, obj_response.int_statusCode );
                int_currentPage++;
            }
            
            
        }
        return int_statusCode;
    }
    
    
    /**
     * Same paging and day-check pattern as syncTemplate, but over the motivlist resource and the
     * LISTCATEGORIE_SYNCED stamp. No language argument is sent.
     */
    private int syncTemplateCategories( ArrayList<ContentProviderOperation>obj_batch )
    {
        final Uri           obj_providerUri           =   CatalogContract.addCallerIsSyncAdapterParameter(
            CatalogContract.ListCategories.CONTENT_URI
        );   
        final String[]      str_queryFieldNames     =   new String[]{
            "LISTCATEGORIE_SYNCED"
        };

        long        int_lastSynced      =   0;
        int         int_currentPage     =   1;
        int         int_totalPage       =   1;
        int         int_statusCode      =   HttpURLConnection.HTTP_NOT_FOUND;
        
        Cursor      obj_cursor  =   this.getContentResolver().query(
            obj_providerUri,
            str_queryFieldNames, null, null,
            "LISTCATEGORIE_SYNCED ASC"
        );
        
        if( obj_cursor.moveToNext() )
        {
            int_lastSynced  =   obj_cursor.getLong( 0 );
        }
        
        obj_cursor.close();
        
        long    int_synced      =   System.currentTimeMillis();
        
        if( int_synced - int_lastSynced < DateUtils.DAY_IN_MILLIS )
        {
            int_statusCode  =    HttpURLConnection.HTTP_NOT_MODIFIED;
        }
        else
        {
            JSONObject          obj_motivListItem;
            JSONObject          obj_attributes;
            JSONObject          obj_jsonResponse;
            JSONArray           obj_motivlist;
            int                 int_motivListIndex;
            int                 int_motivListLength;
            String              str_productId           =   null;
            
            PltResponse         obj_response;
            
            while( int_currentPage <= int_totalPage )
            {
                obj_response    =   PltDesigner.getMotivlist(
                    this.obj_client, int_currentPage, int_lastSynced
                );
                
                switch( obj_response.int_statusCode )
                {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            obj_jsonResponse    =   new JSONObject( obj_response.str_content );
                            int_totalPage       =   obj_jsonResponse.optInt( "page_count", 1 );

                            obj_motivlist       =  obj_jsonResponse.getJSONObject( "_embedded" ).getJSONArray( "motivlist" );
                            
                            int_motivListLength  =   obj_motivlist.length();
                            
                            for( int_motivListIndex = 0; int_motivListIndex < int_motivListLength; int_motivListIndex++ )
                            {
                                obj_motivListItem   =   obj_motivlist.getJSONObject( int_motivListIndex );
                                // Items without an @attributes object or with an empty productId
                                // are skipped. optString returns an empty string when the key is
                                // absent, which isEmpty treats as empty.
                                obj_attributes      =   obj_motivListItem.optJSONObject( "@attributes" );
                                if( obj_attributes != null )
                                {
                                    str_productId   =   obj_attributes.optString( "productId" );
                                }
                                else
                                {
                                    str_productId   =   null;
                                }
                                
                                if( !TextUtils.isEmpty(str_productId) )
                                {
                                    // Receives the product id and the whole item, and adds its
                                    // operations to the shared batch.
                                    this.obj_templateHandler.processMotivList( str_productId, obj_motivListItem, obj_batch );
                                }
                            }
                            
                        } catch ( JSONException | NullPointerException | PltException exception ) {
                            // Any of these exceptions ends the current page early. Later pages are
                            // still requested, and the page's 200 still counts.
                            exception.printStackTrace();
                        }
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        obj_batch.add(
                            ContentProviderOperation.newUpdate(obj_providerUri)
                                .withValue("LISTCATEGORIE_SYNCED", int_synced)
                                .build()
                        );
                        break;
                }
                int_statusCode  =   Math.min( int_statusCode, obj_response.int_statusCode );
                int_currentPage++;
            }
            
            
        }
        return int_statusCode;
    }
    
    
    /**
     * Runs the product definitions and then the product order, and returns the lower of the two
     * codes.
     */
    protected int syncProduct( Intent obj_intent )
    {
        int        int_statusCode           =   this.syncProduct();
        
        int_statusCode              =   Math.min( int_statusCode, this.syncProductOrder() );
        
        return int_statusCode;
    }
    
    
    /**
     * Makes a single request with no paging for product definitions changed since the oldest
     * PRODUCT_SYNCED. On 200 it applies its own batch at once, separate from the template batch.
     * Unlike the template steps, it returns the server code as is, even when parsing or applying
     * the batch failed.
     */
    private int syncProduct()
    {
        final Uri           obj_providerUri           =   CatalogContract.addCallerIsSyncAdapterParameter( CatalogContract.Products.CONTENT_URI );   
        final String[]      str_queryFieldNames     =   new String[]{
            "PRODUCT_SYNCED"
        };

        long        int_lastSynced      =   0;
        int         int_statusCode      =   HttpURLConnection.HTTP_NOT_FOUND;
        
        PltResponse obj_response;
        
        Cursor          obj_item    =   this.getContentResolver().query(
            obj_providerUri,
            str_queryFieldNames, null, null,
            "PRODUCT_SYNCED ASC"
        );
        
        // On a fresh cursor, moveToFirst picks the same row that moveToNext does in the template
        // steps: the oldest stamp.
        if( obj_item.moveToFirst() )
        {
            int_lastSynced      =   obj_item.getLong(0);
        }
        
        obj_item.close();
        
        long        int_synced          =   System.currentTimeMillis();
        
        if( int_synced - int_lastSynced < DateUtils.DAY_IN_MILLIS )
        {
            int_statusCode  =   HttpURLConnection.HTTP_NOT_MODIFIED;
        }
        else
        {
            obj_response    =   PltCatalogue.getProductDef(
                this.obj_client, int_lastSynced
            );
            
            switch( obj_response.int_statusCode )
            {
                case HttpURLConnection.HTTP_OK:
                    try {
                        JSONObject              obj_productData     =   new JSONObject( obj_response.str_content );


                        // A new ProductHandler is made per call, and its operations are applied
                        // only to this local batch.
                        ArrayList<ContentProviderOperation>  obj_batch          =   new ArrayList<>();
                        (new ProductHandler( this )).processProducts(
                            obj_productData.getJSONObject( "_embedded" ).getJSONArray( "productdef" ),
                            obj_batch
                        );
                        this.getContentResolver().applyBatch( "com.fendedex.designer.catalog", obj_batch );
                    } catch (final JSONException exception) {
                        exception.printStackTrace();
                    } catch (final RemoteException exception) {
                        exception.printStackTrace();
                    } catch (final OperationApplicationException exception) {
                        exception.printStackTrace();
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    ContentValues  obj_values    =   new ContentValues();
                    obj_values.put( "PRODUCT_SYNCED", int_synced );
                    // Updates immediately rather than through a batch. With no selection, the
                    // stamp is set on every product row.
                    this.getContentResolver().update( obj_providerUri, obj_values, null, null );
                    break;
            }
            
            int_statusCode                              =   obj_response.int_statusCode;
        }
        return int_statusCode;
    }
    
    
    /**
     * Same day-check and single-request pattern as syncProduct, but for the product order list and
     * the PRODUCTORDER_SYNCED stamp.
     */
    private int syncProductOrder()
    {
        final Uri           obj_providerUri           =   CatalogContract.addCallerIsSyncAdapterParameter( CatalogContract.ProductOrder.CONTENT_URI );   
        final String[]      str_queryFieldNames     =   new String[]{
            "PRODUCTORDER_SYNCED"
        };

        long        int_lastSynced      =   0;
        int         int_statusCode      =   HttpURLConnection.HTTP_NOT_FOUND;
        
        PltResponse obj_response;
        
        Cursor          obj_cursor    =   this.getContentResolver().query(
            obj_providerUri,
            str_queryFieldNames, null, null,
            "PRODUCTORDER_SYNCED ASC"
        );
        
        if( obj_cursor.moveToFirst() )
        {
            int_lastSynced      =   obj_cursor.getLong(0);
            
        }
        
        obj_cursor.close();
        
        long        int_synced          =   System.currentTimeMillis();
        
        if( int_synced - int_lastSynced < DateUtils.DAY_IN_MILLIS )
        {
            int_statusCode  =   HttpURLConnection.HTTP_NOT_MODIFIED;
        }
        else
        {
            obj_response    =   PltCatalogue.getProductOrder(
                this.obj_client, CLIENT_ID, int_lastSynced
            );

            switch( obj_response.int_statusCode )
            {
                case HttpURLConnection.HTTP_OK:
                    try {
                        ArrayList<ContentProviderOperation>  obj_batch          =   new ArrayList<>();

                        JSONObject              obj_jsonResponse    =   new JSONObject( obj_response.str_content );

                        JSONArray               obj_orderList;
                        // Accepts two response shapes. With _embedded, the list is PRODUCTS inside
                        // the first productorder entry, as in
                        // {"_embedded":{"productorder":[{"PRODUCTS":[…]}]}}. Without it, PRODUCTS
                        // is read from the top level, as in {"PRODUCTS":[…]}.
                        if( obj_jsonResponse.has("_embedded") )
                        {
                            obj_orderList   =   obj_jsonResponse.getJSONObject("_embedded").getJSONArray("productorder")
                                .getJSONObject(0).getJSONArray("PRODUCTS");
                        }
                        else
                        {
                            obj_orderList   =   obj_jsonResponse.getJSONArray("PRODUCTS");
                        }

                        (new ProductHandler( this )).processProductOrder( obj_orderList, obj_batch );

                        this.getContentResolver().applyBatch( "com.fendedex.designer.catalog", obj_batch );
                    } catch (final JSONException exception) {
                        exception.printStackTrace();
                    } catch (final RemoteException exception) {
                        exception.printStackTrace();
                    } catch (final OperationApplicationException exception) {
                        exception.printStackTrace();
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    ContentValues  obj_values    =   new ContentValues();
                    obj_values.put( "PRODUCTORDER_SYNCED", int_synced );
                    this.getContentResolver().update( obj_providerUri, obj_values, null, null );
                    break;
            }
            int_statusCode                       =   obj_response.int_statusCode;
        }
        return int_statusCode;
    }
    
    
    /**
     * Gates on the connection before reading the action, and always sends exactly one result to
     * the receiver from the intent.
     */
    @Override
    protected void onHandleIntent( Intent obj_intent )
    {
        NetworkInfo obj_info    =   Connectivity.getNetworkInfo( this.getApplicationContext() );
        
        // Syncs only when connected, and when the connection is slow only if EXTRA_FORCE_SYNC is
        // true. For example, a slow connection without the flag yields 304 with no request. With
        // the flag set, the sync runs.
        if( !Connectivity.isConnected(obj_info) || 
            ( !Connectivity.isConnectedFast( obj_info ) && 
              !obj_intent.getBooleanExtra( CatalogService.EXTRA_FORCE_SYNC, false )
            )
        )
        {
            /* no usable connection: report "not modified" */
            ResultReceiver  obj_receiver    =   obj_intent.getParcelableExtra( CatalogService.ARG_RESULT_RECEIVER );
            obj_intent.removeExtra( CatalogService.ARG_RESULT_RECEIVER );

            obj_receiver.send( HttpURLConnection.HTTP_NOT_MODIFIED, obj_intent.getExtras() );
            return;
        }
        
        
        String              str_action              =   obj_intent.getAction();
        
        ResultReceiver      obj_receiver            =   obj_intent.getParcelableExtra( CatalogService.ARG_RESULT_RECEIVER );
        
        obj_intent.removeExtra( CatalogService.ARG_RESULT_RECEIVER );

        // Stays 600 when the action matches no branch.
        int                 int_statusCode          =   600;
        
        long                int_start;
        
            
        int_start                  =   System.currentTimeMillis();
        
        try {
            if( CatalogService.ACTION_SYNC_FULL.equals(str_action) )
            {
                // Products run before templates. For example, 304 from products and 200 from
                // templates give 200.
                int_statusCode              =   this.syncProduct( obj_intent );
                int_statusCode              =   Math.min( int_statusCode, this.syncTemplateList( obj_intent ) );
            }
            else if( CatalogService.ACTION_SYNC_TEMPLATES.equals(str_action) )
            {
                int_statusCode              =   this.syncTemplateList( obj_intent );
            }
            else if( CatalogService.ACTION_SYNC_PRODUCTS.equals( str_action ) )
            {
                int_statusCode              =   this.syncProduct( obj_intent );
            }
        } catch (final PltException exception) {
            // A PltException from any step replaces the codes gathered so far with 600.
            int_statusCode              =   600;
        }

        // Integer division reports whole seconds, so 1999 ms prints as 1.
        System.out.println( str_action +": sec "+((System.currentTimeMillis()-int_start)/1000) );

        // The extras still hold ARG_REQUEST_ID, which onReceiveResult in the helper reads.
        obj_receiver.send( int_statusCode, obj_intent.getExtras() );
    }
}
