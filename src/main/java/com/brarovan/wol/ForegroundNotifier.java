/*
 * Promotes the WOL service to the foreground with notification id 1 and the special-use foreground
 * service type.
 */
package com.brarovan.wol;

import android.app.Notification;
import android.content.pm.ServiceInfo;

public abstract class ForegroundNotifier {

    public static void startForegroundCompat(WolService wolService, Notification notification) {
        wolService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
