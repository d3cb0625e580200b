package online.syrevio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM entry point. Handles data messages:
 *   call:    { type:"call",    chatId, chatType, chatName, callerName, callerAvatar }
 *   message: { type:"message", chatId, title, body }
 *   call_cancel: { type:"call_cancel", chatId }
 *
 * For calls it starts RingService, which rings and shows the incoming call.
 */
public class SyrevioFirebaseMessagingService extends FirebaseMessagingService {
    public static final int MSG_ID_BASE = 5000;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        if (data.isEmpty()) return;

        String type = data.get("type");
        if ("call".equals(type)) {
            // The app handles the call itself while it is in the foreground.
            if (CallStore.appForeground) return;

            int chatId = parseInt(data.get("chatId"));
            if (chatId == 0) return;

            String chatType = data.getOrDefault("chatType", "dm");
            String chatName = data.get("chatName");
            String callerName = data.get("callerName");
            if (callerName == null || callerName.isEmpty()) callerName = "Someone";
            String callerAvatar = data.get("callerAvatar");
            String subtitle = ("group".equals(chatType) && chatName != null && !chatName.isEmpty())
                    ? "Incoming call · " + chatName : "Incoming voice call";

            Intent i = new Intent(this, RingService.class)
                    .setAction("online.syrevio.app.RING")
                    .putExtra("chatId", chatId)
                    .putExtra("name", callerName)
                    .putExtra("sub", subtitle)
                    .putExtra("avatar", callerAvatar);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
                else startService(i);
            } catch (Exception ignored) {}
        } else if ("call_cancel".equals(type)) {
            // Caller hung up before answer — stop ringing.
            int chatId = parseInt(data.get("chatId"));
            try {
                startService(new Intent(this, RingService.class)
                        .setAction("online.syrevio.app.STOP_RING")
                        .putExtra("chatId", chatId));
            } catch (Exception ignored) {}
        } else if ("message".equals(type)) {
            // No notification while the app is in the foreground.
            if (CallStore.appForeground) return;
            String title = data.getOrDefault("title", "syrevio");
            String body = data.getOrDefault("body", "New message");
            int chatId = parseInt(data.get("chatId"));
            showMessageNotification(title, body, chatId);
        }
    }

    private void showMessageNotification(String title, String body, int chatId) {
        NotifChannels.ensure(this);
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_chat_id", chatId);
        PendingIntent pi = PendingIntent.getActivity(this, chatId + 6000, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, "syrevio_messages")
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(MSG_ID_BASE + (chatId % 1000), n);
    }

    private static int parseInt(String s) {
        if (s == null) return 0;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * POST the FCM token to the server. Runs on a background thread — never
     * on the main/UI thread.
     */
    static void registerToken(Context ctx, String token) {
        if (token == null) return;
        new Thread(() -> {
            try {
                if (CallStore.getToken(ctx) == null) return; // not logged in yet
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("token", token);
                CallStore.postAuthed(ctx, "/api/push/fcm-token", body);
            } catch (Exception ignored) {}
        }).start();
    }
}
