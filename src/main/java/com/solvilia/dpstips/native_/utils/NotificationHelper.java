package com.solvilia.dpstips.native_.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.solvilia.dpstips.native_.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{
    public Notification.Builder getNewBuilder() {
        return new Notification.Builder(MainApplication.getAppContext());        
    }
    
    public void managerNotify(int id, Notification notification) {
        // Posting again with the same id replaces the shown notification instead of adding one.
        this._notificationManager.notify(id, notification);
    }
    
    public void managerCancel(int id) {
        this._notificationManager.cancel(id);
    }
    
    @Inject
    public NotificationHelper() {
        
    }
    
    /**
     * Initialised at construction, so the application context must already exist.
     */
    private NotificationManager _notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
}
