package com.fendedex.designer.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.fendedex.designer.R;

/**
 * Class to handle upload-status. Does not care about actions done, this is done by
 * a class, which has access to all relevant informations.
 * <pre>
 *     obj_uploadNotification = new UploadNotification(...);
 *     obj_uploadNotification.progress(obj_task.int_uploadPercent);
 *
 *     obj_uploadNotification.fault("Wasn't able to connect server");
 *
 *     obj_uploadNotification.success();
 * </pre>
 */
public class UploadNotification {

    protected NotificationCompat.Builder obj_builder;
    protected NotificationManager obj_manager;
    protected PendingIntent obj_pendingIntent;

    protected int int_notificationId;

    /**
     * helper to create notifications. actions can be attached throught PendingIntent.
     * @param obj_context to system services
     * @param int_notificationId to differentiate by other notfications
     * @param obj_intent to open, if user clicks on it.
     */
    public UploadNotification(Context obj_context, int int_notificationId, Intent obj_intent) {
        obj_manager = (NotificationManager) obj_context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.int_notificationId = int_notificationId;
        obj_builder = new NotificationCompat.Builder(obj_context);
        obj_builder.setContentTitle("Picture Upload");
        obj_builder.setSmallIcon(R.drawable.ic_refresh);
        obj_pendingIntent = PendingIntent.getActivity(
                obj_context,
                0,
                obj_intent,
                0
        );

    }

    /**
     * update notification, if progress of upload has changed
     *
     * @param int_progress in percent
     */
    public void progress(int int_progress) {
        obj_builder.setContentText(String.format("Upload in progress: %d %%", int_progress));
        obj_builder.setProgress(100, int_progress, false);
        obj_builder.setContentIntent(null);
        publish();
    }

    /**
     * show error notification about upload.
     *
     * @param str_message to show to user
     */
    public void fault(String str_message) {
        obj_builder.setContentText(str_message);
        obj_builder.setProgress(0, 0, false);
        obj_builder.setContentIntent(obj_pendingIntent);
        publish();
    }

    /**
     * show notification about successful upload.
     */
    public void success() {
        obj_builder.setContentText("Upload complete");
        obj_builder.setProgress(0, 0, false);
        obj_builder.setContentIntent(obj_pendingIntent);
        publish();
    }

    /**
     * deliver update to system, will show up in notification bar.
     * called automatically by progress, fault and success.
     */
    protected void publish() {
        obj_manager.notify(int_notificationId, obj_builder.build());
    }

}
