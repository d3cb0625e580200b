package online.syrevio.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the decline quick-action on the ringing notification, whether or not
 * IncomingCallActivity is open.
 */
public class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DECLINE = "online.syrevio.app.DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_DECLINE.equals(intent.getAction())) return;

        int chatId = intent.getIntExtra("chatId", -1);

        // Cancel the ringing notification immediately.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(4712);

        // Tell the ring service to stop.
        try {
            context.startService(new Intent(context, RingService.class)
                    .setAction("online.syrevio.app.STOP_RING")
                    .putExtra("chatId", chatId));
        } catch (Exception ignored) {}

        // Let IncomingCallActivity know to close if it is open.
        Intent cancelBi = new Intent("online.syrevio.app.CANCEL_CALL")
                .setPackage(context.getPackageName());
        cancelBi.putExtra("chatId", chatId);
        context.sendBroadcast(cancelBi);

        // Post /api/voice/<id>/decline so the caller stops ringing.
        final Context appCtx = context.getApplicationContext();
        // Keep the broadcast (and so the process) alive until the request is done.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                CallStore.postAuthed(appCtx, "/api/voice/" + chatId + "/decline", new org.json.JSONObject());
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }).start();
    }
}
