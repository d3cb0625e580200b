package androidx.appcompat.app;

/**
 * Stand-in for appcompat's AppCompatActivity. The real appcompat's resources use
 * android:lStar (API 31), which Debian's aapt and its API 29 framework can't link,
 * and AppCompatActivity can't run without its theme. The app only needs an Activity.
 */
public class AppCompatActivity extends android.app.Activity {
}
