package online.syrevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores the access and refresh tokens and makes authenticated POST requests
 * to the server from native code.
 */
public class CallStore {
    public static final String SERVER = System.getProperty("syrevio.server", "https://chat.example");
    private static final String PREFS = "syrevio_native";

    /** True while the app is in the foreground. */
    public static volatile boolean appForeground = false;

    public static void saveTokens(Context ctx, String access, String refresh) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (access  != null && access.length()  > 10 && !"null".equals(access))  ed.putString("jwt",     access);
        if (refresh != null && refresh.length() > 10 && !"null".equals(refresh)) ed.putString("refresh", refresh);
        ed.apply();
    }

    public static String getToken(Context ctx) {
        // Prefer our own saved JWT.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String jwt = prefs.getString("jwt", null);
        if (jwt != null && jwt.length() > 10) return jwt;

        // Fallback: read it from the WebView cookie store.
        try {
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            String cookies = cm.getCookie(SERVER);
            if (cookies != null) {
                for (String part : cookies.split(";")) {
                    part = part.trim();
                    if (part.startsWith("token=")) {
                        String v = part.substring("token=".length());
                        if (v.length() > 10) return v;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static String getRefresh(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("refresh", null);
    }

    public static void clear(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove("jwt").remove("refresh").apply();
    }

    /**
     * POST {path} with given JSON body and the Bearer token. If that fails,
     * refresh the token once using the stored refresh token, then retry. Runs
     * on the calling thread — NEVER call from the main/UI thread.
     */
    public static boolean postAuthed(Context ctx, String path, org.json.JSONObject body) {
        String token = getToken(ctx);
        if (token == null) return false;
        if (postAuthedOnce(path, body, token)) return true;

        // First attempt may have used an expired token. Try to refresh.
        String fresh = refreshToken(ctx);
        if (fresh == null) return false;
        return postAuthedOnce(path, body, fresh);
    }

    /** Single authed POST. Returns true on 2xx. Returns false on any exception. */
    private static boolean postAuthedOnce(String path, org.json.JSONObject body, String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SERVER + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/json");
            conn.setRequestProperty("authorization", "Bearer " + token);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Use the stored refresh token to get a new JWT. Saves both new tokens in
     * SharedPreferences. Returns the new JWT string, or null on any failure.
     * Runs on the calling thread.
     */
    public static String refreshToken(Context ctx) {
        String refresh = getRefresh(ctx);
        if (refresh == null || refresh.length() < 10) return null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(SERVER + "/api/auth/refresh");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            org.json.JSONObject body = new org.json.JSONObject();
            body.put("refreshToken", refresh);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            if (conn.getResponseCode() == 200) {
                // Read response and pull out the new tokens.
                java.io.InputStream is = conn.getInputStream();
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                is.close();

                String json = buf.toString("UTF-8");
                org.json.JSONObject obj = new org.json.JSONObject(json);
                String newJwt = obj.optString("token", null);
                String newRef = obj.optString("refreshToken", null);
                saveTokens(ctx, newJwt, newRef);
                return (newJwt != null && newJwt.length() > 10) ? newJwt : null;
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
