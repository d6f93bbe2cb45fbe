/*
 * Starts CatalogService requests and receives their results as one shared ResultReceiver. Each
 * sync call returns the id of a pending request with the same action if there is one. Otherwise it
 * starts the service with a new UUID, a force flag and itself as the receiver, then records the
 * intent as pending. On a result, onReceiveResult removes the id and hands the code to the
 * listener. The Handler is created on the thread that first calls getInstance, so that thread
 * needs a Looper, and callbacks run on it.
 */
package com.fendedex.designer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CatalogServiceHelper extends ResultReceiver
{
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CatalogServiceHelper        obj_instance;
    
    protected OnResponseListener                obj_responseListener;
    /**
     * Maps each request id to the intent that started it. An entry is removed when its result
     * arrives, and isRequestFinished reads the map.
     */
    protected HashMap<String, Intent>           lst_pendingRequests                     =   new HashMap<String,Intent>();
    
    public static CatalogServiceHelper getInstance()
    {
        if( CatalogServiceHelper.obj_instance == null )
        {
            CatalogServiceHelper.obj_instance   =   new CatalogServiceHelper();
        }
        
        return CatalogServiceHelper.obj_instance;
    }
    
    
    protected CatalogServiceHelper()
    {
        // new Handler() binds to the calling thread's Looper, so onReceiveResult runs on that
        // thread.
        super( new Handler() );
    }
    
    
    public void setOnResponseListener( OnResponseListener obj_remoteResultListener )
    {
        this.obj_responseListener   =   obj_remoteResultListener;
    }
    
    public void removeOnResponseListener()
    {
        this.obj_responseListener   =   null;
    }
    
    /**
     * returns true if the given request is already processed
     * 
     * @param str_requestUUID
     * @return 
     */
    public boolean isRequestFinished( String str_requestUUID )
    {
        // An id that was never issued also counts as finished, since it is not in the map.
        return !this.lst_pendingRequests.containsKey( str_requestUUID );
    }
    
    
    @Override
    protected void onReceiveResult( int resultCode, Bundle resultData )
    {
        String                  str_requestId       =   resultData.getString( CatalogService.ARG_REQUEST_ID );
        
        // Removed before the listener runs, so a listener that calls isRequestFinished for this id
        // gets true. Without a listener the result is dropped, but the entry is still removed.
        this.lst_pendingRequests.remove( str_requestId );

        // 200 and 304 are a finished sync, 600 a failure on this side, any other code a server
        // error. The code goes to the listener as an Integer.
        if( this.obj_responseListener != null )
        {
            if( resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_NOT_MODIFIED )
            {
                this.obj_responseListener.onSuccess( str_requestId, resultCode );
            }
            else if( resultCode == 600 )
            {
                this.obj_responseListener.onFault( str_requestId, resultCode );
            }
            else
            {
                this.obj_responseListener.onError( str_requestId, resultCode );
            }
        }
    }
    
    
    /**
     * While a template sync is pending, returns its id and starts nothing, even if the force flag
     * differs from the pending request.
     */
    public String syncTemplateList( Context obj_context, boolean is_forceOnSlowConnection )
    {
        for( Map.Entry<String,Intent> obj_entry : this.lst_pendingRequests.entrySet() )
        {
            Intent      obj_tmpIntent   =   obj_entry.getValue();
            if( TextUtils.equals( obj_tmpIntent.getAction(), CatalogService.ACTION_SYNC_TEMPLATES ) )
            {
                return obj_entry.getKey();
            }
        }
        
        Intent      obj_requestIntent   =   new Intent( obj_context, CatalogService.class );
        String      str_requestId       =   (UUID.randomUUID()).toString();
        
        obj_requestIntent.setAction( CatalogService.ACTION_SYNC_TEMPLATES );
        obj_requestIntent.putExtra( CatalogService.ARG_REQUEST_ID,    str_requestId );
        /* the result receiver must be added here in the helper */
        obj_requestIntent.putExtra( CatalogService.ARG_RESULT_RECEIVER,  this );
        obj_requestIntent.putExtra( CatalogService.EXTRA_FORCE_SYNC,  is_forceOnSlowConnection );
        
        // The intent is recorded after startService. Its result is matched later by the id in the
        // extras.
        obj_context.startService( obj_requestIntent );
        
        this.lst_pendingRequests.put( str_requestId, obj_requestIntent );
        
        return str_requestId;
    }
    
    
    /**
     * Same reuse rule as syncTemplateList, keyed on ACTION_SYNC_PRODUCTS. A pending product
     * request is reused and a new one is not started.
     */
    public String syncProducts( Context obj_context, boolean is_forceOnSlowConnection )
    {
        for( Map.Entry<String,Intent> obj_entry : this.lst_pendingRequests.entrySet() )
        {
            Intent      obj_tmpIntent   =   obj_entry.getValue();
            if( TextUtils.equals( obj_tmpIntent.getAction(), CatalogService.ACTION_SYNC_PRODUCTS ) )
            {
                return obj_entry.getKey();
            }
        }
        
        Intent      obj_requestIntent   =   new Intent( obj_context, CatalogService.class );
        String      str_requestId       =   (UUID.randomUUID()).toString();
        
        obj_requestIntent.setAction( CatalogService.ACTION_SYNC_PRODUCTS );
        obj_requestIntent.putExtra( CatalogService.ARG_REQUEST_ID,    str_requestId );
        /* the result receiver must be added here in the helper */
        obj_requestIntent.putExtra( CatalogService.ARG_RESULT_RECEIVER,  this );
        obj_requestIntent.putExtra( CatalogService.EXTRA_FORCE_SYNC,  is_forceOnSlowConnection );
        
        obj_context.startService( obj_requestIntent );
        
        this.lst_pendingRequests.put( str_requestId, obj_requestIntent );
        
        return str_requestId;
    }
    
    
    /**
     * onReceiveResult does not read the boolean results of these callbacks.
     */
    public interface OnResponseListener
    {
        boolean onSuccess( String str_requestId, Object obj_response );
        
        boolean onError( String str_requestId, Object obj_response );
        
        boolean onFault( String str_requestId, Object obj_exception );
    }
}
