// Stand-in for the notifications library's manager: logs each notification and keeps the last ones in memory.
package com.syratec.notifications;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.syratec.notifications.model.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManagerImpl implements NotificationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationManagerImpl.class);

    private static final int KEPT = 100;
    private static final Deque<Notification> LAST = new ArrayDeque<>();

    @Override
    public void handleNotification(Notification notification) {
        LOGGER.warn("Notification: {}", notification);
        synchronized (LAST) {
            if (LAST.size() == KEPT) {
                LAST.removeFirst();
            }
            LAST.addLast(notification);
        }
    }

    /** The last notifications handled, oldest first. */
    public static List<Notification> getLastNotifications() {
        synchronized (LAST) {
            return new ArrayList<>(LAST);
        }
    }
}
