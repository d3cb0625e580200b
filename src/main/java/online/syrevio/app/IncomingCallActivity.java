package online.syrevio.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IncomingCallActivity extends AppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    private int chatId = 0;
    private boolean handled = false;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // A cancel for a chat other than the one shown is ignored.
            int cid = i.getIntExtra("chatId", -1);
            if (cid != -1 && cid != chatId) return;
            main.removeCallbacksAndMessages(null);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showOverLockscreen();

        Intent in = getIntent();
        chatId = in.getIntExtra("chatId", 0);

        // With action=ANSWER go straight to answering instead of showing the
        // ringing screen.
        if ("ANSWER".equals(in.getAction())) { answer(); return; }

        setContentView(R.layout.activity_incoming_call);
        String name = in.getStringExtra("name");
        String sub = in.getStringExtra("sub");
        String avatar = in.getStringExtra("avatar");
        if (name == null) name = "Someone";

        ((TextView) findViewById(R.id.callerName)).setText(name);
        ((TextView) findViewById(R.id.callerSub)).setText(sub == null ? "Incoming voice call" : sub);
        ((TextView) findViewById(R.id.avatarLetter)).setText(name.substring(0, 1).toUpperCase());
        loadAvatar(avatar);

        findViewById(R.id.btnAnswer).setOnClickListener(v -> answer());
        findViewById(R.id.btnDecline).setOnClickListener(v -> decline());

        ContextCompat.registerReceiver(this, cancelReceiver,
                new IntentFilter("online.syrevio.app.CANCEL_CALL"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Auto-decline if unanswered.
        main.postDelayed(() -> { if (!handled) decline(); }, 35000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("ANSWER".equals(intent.getAction())) answer();
    }

    /** Sit on top of the keyguard so the call is answerable without unlocking the phone. */
    private void showOverLockscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void answer() {
        if (handled) return;
        handled = true;
        stopServiceRing();
        cancelNotif();

        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("accept_chat_id", chatId);
        startActivity(open);
        finish();
    }

    private void decline() {
        if (handled) return;
        handled = true;
        stopServiceRing();
        cancelNotif();

        // Tell the server so the caller stops ringing.
        new Thread(() -> {
            try { CallStore.postAuthed(getApplicationContext(), "/api/voice/" + chatId + "/decline", new org.json.JSONObject()); }
            catch (Exception ignored) {}
        }).start();
        finish();
    }

    private void cancelNotif() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(4712);
    }

    /** Stop the audible ring. */
    private void stopServiceRing() {
        try {
            startService(new Intent(this, RingService.class)
                    .setAction("online.syrevio.app.STOP_RING")
                    .putExtra("chatId", chatId));
        } catch (Exception ignored) {}
    }

    private void loadAvatar(String avatar) {
        if (avatar == null) return;
        final String url = avatar.startsWith("http") ? avatar :
                CallStore.SERVER + "/api/avatar/" + avatar;
        new Thread(() -> {
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                Bitmap bmp;
                try (InputStream is = c.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(is);
                } finally {
                    c.disconnect();
                }
                if (bmp != null) {
                    main.post(() -> {
                        ImageView img = findViewById(R.id.avatarImg);
                        TextView letter = findViewById(R.id.avatarLetter);
                        if (img != null) {
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                            rounded.setCircular(true);
                            img.setImageDrawable(rounded);
                            img.setVisibility(View.VISIBLE);
                            if (letter != null) letter.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }

    @Override
    protected void onDestroy() {
        stopServiceRing();
        try { unregisterReceiver(cancelReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
