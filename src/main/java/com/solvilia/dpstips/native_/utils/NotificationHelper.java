/*
 * Creates notification builders and posts or cancels notifications through the system
 * NotificationManager, which is fetched once when the singleton is constructed.
 */
package com.solvilia.dpstips.native_.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.solvilia.dpstips.native_.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{
    public Notification.Builder getNewBuilder() {
        // On Android 8 and later, each call creates the "downloads" channel with low importance,
        // named with the app label. Repeating it with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification is only shown on a channel of the app.
            Context context = MainApplication.getAppContext();
            _notificationManager.createNotificationChannel(new NotificationChannel("downloads",
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, "downloads");
        }
        return new Notification.Builder(MainApplication.getAppContext());        
    }
    
    /**
     * A later notify with the same id replaces the shown notification, and managerCancel with that
     * id removes it.
     */
    public void managerNotify(int id, Notification notification) {
        this._notificationManager.notify(id, notification);
    }
    
    public void managerCancel(int id) {
        this._notificationManager.cancel(id);
    }
    
    @Inject
    public NotificationHelper() {
        
    }
    
    private NotificationManager _notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
}
