package online.syrevio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The notification channels: messages, and the ringing call. */
public class NotifChannels {
    public static final String CALLS = "syrevio_calls";

    public static void ensure(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(
                "syrevio_messages", "Messages", NotificationManager.IMPORTANCE_HIGH));

        // RingService plays the ringtone itself, so the channel stays silent.
        NotificationChannel calls = new NotificationChannel(
                CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(null, null);
        nm.createNotificationChannel(calls);
    }
}
