/*
 * Keeps a foreground service running with a notification built from the values setNotification
 * stores in static fields. setNotification has to run before the service starts, because
 * onStartCommand reads those fields when it builds the notification and nothing here updates it
 * later.
 */
package lb.myapp.lbochs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service showing the state of the emulator while its activity is stopped.
 */
public class ActivityKeepAlive extends Service {

    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "keepAlive";

    public static Bitmap icon;
    public static int drawableId;
    public static String line1, text;

    public static void setNotification(Context context, Bitmap icon, int drawableId, String line1, String text) {
        ActivityKeepAlive.icon = icon;
        ActivityKeepAlive.drawableId = drawableId;
        ActivityKeepAlive.line1 = line1;
        ActivityKeepAlive.text = text;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From Android 8 a notification needs a channel, so a low-importance one is created before
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
            builder = new Notification.Builder(this);
        builder.setSmallIcon(drawableId).setLargeIcon(icon).setContentTitle(line1).setContentText(text);
        startForeground(NOTIFICATION_ID, builder.build());
        // The system does not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground state and removes its notification.
        stopForeground(true);
        super.onDestroy();
    }
}
