package online.syrevio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

/**
 * Rings for an incoming call as a foreground service and posts the call
 * notification (id 4712), until STOP_RING.
 */
public class RingService extends Service {
    private Ringtone ringtone;
    private Vibrator vibrator;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("online.syrevio.app.RING".equals(action)) {
            startForegroundCall(intent);
            ring();
            return START_NOT_STICKY;
        }
        if ("online.syrevio.app.STOP_RING".equals(action)) {
            stopRing();
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(4712);

            // Close IncomingCallActivity if it shows this chat.
            Intent cancelBi = new Intent("online.syrevio.app.CANCEL_CALL")
                    .setPackage(getPackageName());
            cancelBi.putExtra("chatId", intent.getIntExtra("chatId", -1));
            sendBroadcast(cancelBi);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    private void startForegroundCall(Intent in) {
        NotifChannels.ensure(this);
        int chatId = in.getIntExtra("chatId", 0);
        String name = in.getStringExtra("name");
        String sub = in.getStringExtra("sub");

        Intent show = new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("chatId", chatId)
                .putExtra("name", name)
                .putExtra("sub", sub)
                .putExtra("avatar", in.getStringExtra("avatar"));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent full = PendingIntent.getActivity(this, chatId, show, flags);
        PendingIntent answer = PendingIntent.getActivity(this, chatId,
                new Intent(show).setAction("ANSWER"), flags);
        PendingIntent decline = PendingIntent.getBroadcast(this, chatId,
                new Intent(this, CallActionReceiver.class)
                        .setAction(CallActionReceiver.ACTION_DECLINE)
                        .putExtra("chatId", chatId), flags);

        Notification n = new NotificationCompat.Builder(this, NotifChannels.CALLS)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(name)
                .setContentText(sub)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .addAction(0, getString(R.string.answer), answer)
                .addAction(0, getString(R.string.decline), decline)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(4712, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(4712, n);
        }
    }

    private void ring() {
        stopRing();
        try {
            ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
            ringtone.play();
        } catch (Exception ignored) {}

        long[] pattern = {0, 1000, 1000};
        vibrator = getSystemService(Vibrator.class);
        if (vibrator == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopRing() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
    }

    @Override
    public void onDestroy() {
        stopRing();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
