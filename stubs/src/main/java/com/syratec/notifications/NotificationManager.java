// Stand-in for the notifications library's entry point: hands on a notification for the admins of a tenant.
package com.syratec.notifications;

import com.syratec.notifications.model.Notification;

public interface NotificationManager {

    void handleNotification(Notification notification);
}
