/*
 * Capacitor plugin that connects the web layer to native Android for link opening, app exit and
 * restart, a cache-cleared check, version comparison, and API and domain resolution. Configuration
 * comes from appsettings.json, searched first under a server base path (the live bridge path or
 * the path saved in Capacitor's web view settings) and then in bundled assets. Remote values come
 * from a Firebase URL named in that file and are fetched with a plain HTTP GET. The resolved
 * domain is stored in private SharedPreferences, read synchronously by resolveHostname and
 * isAppHost, and refreshed in the background on each load(), so a new domain takes effect on the
 * next launch. Static helpers reach the most recently loaded instance through a weak reference to
 * push events to JS listeners.
 */
package com.evrarex.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppConfigPlugin")
public class AppConfigPlugin extends Plugin {
    private static final String TAG = "AppConfigPlugin";

    /**
     * Placeholder that applyHostnameTemplate replaces; resolveHostname returns any template
     * without it unchanged.
     */
    public static final String HOSTNAME_TOKEN = "{{hostname}}";
    /**
     * Key and file name of the SharedPreferences store that holds the last domain resolved from
     * Firebase; fetchDomainFromFirebase writes it and getCachedDomain reads it.
     */
    private static final String KEY_DOMAIN = "current_domain";
    private static final String RUNTIME_PREFS = "evrarex_runtime_config";

    private static final String DEFAULT_PREFIX = "www.";
    private static final String DEMO_PREFIX = "demo.";
    private static final String DEMO_DOMAIN = "acmesoft.example";

    // Upper bound on the first-launch Firebase wait, so a dead or blocked host cannot stall startup.
    private static final int FIRST_LAUNCH_FETCH_TIMEOUT_MS = 4000;

    /**
     * Leading labels that baseDomain strips; only the first match is removed, so they are checked
     * in this order.
     */
    private static final String[] HOST_LABELS = { "www.", "demo.", "m." };

    // Tried in order against a JSON Firebase response to find the domain.
    private static final String[] DOMAIN_KEYS = { "Domain", "Hostname", "Api_Url", "ApiLink" };

    // Latest live instance, so native flows can deliver events to the web layer's JS listeners.
    // WeakReference so the plugin can be GC'd normally.
    private static WeakReference<AppConfigPlugin> activeInstance;

    /**
     * Last API URL handed to JS; getApiUrl returns it unchanged when resolution throws, so it
     * stays "" until one call succeeds.
     */
    private String cachedApiUrl = "";

    // Memoized domain from appsettings.json; "" records that none was found.
    private static volatile String appSettingsDomainCache;

    /**
     * Emits a backButton event with an empty payload and does not retain it, so only listeners
     * already registered receive it.
     */
    public void fireBackButtonEvent() {
        notifyListeners("backButton", new JSObject());
    }

    /**
     * Capacitor calls this once per plugin instance; it records the instance for the static notify
     * helpers and then starts the background domain refresh.
     */
    @Override
    public void load() {
        super.load();
        Log.d(TAG, "AppConfigPlugin instance loaded");
        // Replaces any older instance, so static events go only to the most recently loaded
        // plugin.
        activeInstance = new WeakReference<>(this);
        // Re-resolve the domain in the background; a rotation applies on the next launch and is
        // reported through `domainChanged`.
        refreshDomainInBackground();
    }

    /**
     * Requires a non-empty url, and title defaults to "". Resolves as soon as the overload
     * returns, including when no app could handle a non-http URL, because the overload only logs
     * that case.
     */
    @PluginMethod
    public void openWebView(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title", "");

        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        openWebView(url, title);
        call.resolve();
    }

    // Routes a URL by scheme. http(s) opens in the app's WebView (WebViewActivity); anything else (e.g.
    // tel:, mailto:) is handed to the Android intent system so the right app (dialer/email) opens.
    public void openWebView(String url, String title) {
        if (url == null || url.isEmpty()) {
            return;
        }

        // Only this lowercased copy is used for the scheme test; the original url is what gets
        // launched, so case in paths and queries is kept.
        String lower = url.toLowerCase();
        boolean isHttp = lower.startsWith("http://") || lower.startsWith("https://");

        if (isHttp) {
            // Explicit intent to WebViewActivity carrying url and title extras; it is started from
            // the current activity, so it needs no NEW_TASK flag.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title != null ? title : "");
            getActivity().startActivity(intent);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets startActivity run from the plugin's Context even when that Context
                // is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No app installed to handle URL: " + url);
            } catch (Exception e) {
                Log.w(TAG, "Failed to open external URL: " + url, e);
            }
        }
    }

    /**
     * Terminates the app process with exit status 0; the catch reports a failure to JS only if
     * exiting throws.
     */
    @PluginMethod
    public void exitApp(PluginCall call) {
        try {
            System.exit(0);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Error in exitApp", e);
            call.reject("Failed to exit app");
        }
    }

    /**
     * Relaunches through the package's launcher intent. NEW_TASK with CLEAR_TOP starts the
     * launcher activity as a fresh task root, the current activity is finished, and the process
     * then exits so the new launch starts cold. With no launcher intent it resolves without doing
     * anything.
     */
    @PluginMethod
    public void restartApp(PluginCall call) {
        try {
            Context context = getContext();
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                System.exit(0);
            }
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Error in restartApp", e);
            call.reject("Failed to restart app");
        }
    }

    /**
     * Detects an emptied cache directory with a marker file: if the marker is absent, the cache
     * was cleared or this is the first run, and the marker is then created. Example: the first
     * call reports true, the second false, and after the user clears the cache the next call
     * reports true again.
     */
    @PluginMethod
    public void wasCacheCleared(PluginCall call) {
        JSObject ret = new JSObject();

        try {
            File marker = new File(getContext().getCacheDir(), "hv_cache_marker");
            boolean cleared = !marker.exists();

            if (cleared) {
                // The result of createNewFile is ignored; if creation fails, the next call reports
                // cleared again.
                marker.createNewFile();
            }

            ret.put("cleared", cleared);
        } catch (Exception e) {
            Log.e(TAG, "Error in wasCacheCleared", e);
            ret.put("cleared", false);
        }

        call.resolve(ret);
    }

    /**
     * Runs on a new thread because fetchFromFirebase does blocking network I/O. Compares
     * App_Version from appsettings.json with the text at the Firebase_Current_Version URL by exact
     * string equality. A failed fetch becomes "", so the call reports a mismatch rather than
     * rejecting.
     */
    @PluginMethod
    public void checkVersion(PluginCall call) {
        new Thread(() -> {
            try {
                String firebaseCurrentVersionUrl = getValueFromAppSettings("Firebase_Current_Version");
                String appVersion = getValueFromAppSettings("App_Version");

                // Rejects only when a setting is absent; an empty string passes through and is
                // compared as is.
                if (firebaseCurrentVersionUrl == null || appVersion == null) {
                    call.reject("Missing configuration");
                    return;
                }

                String firebaseVersion = fetchFromFirebase(firebaseCurrentVersionUrl);
                if (firebaseVersion == null) {
                    firebaseVersion = "";
                }

                boolean versionMatch = appVersion.equals(firebaseVersion);
                JSObject ret = new JSObject();
                ret.put("appVersion", appVersion);
                ret.put("firebaseVersion", firebaseVersion);
                ret.put("versionMatch", versionMatch);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "Error in checkVersion", e);
                call.reject("Failed to check version");
            }
        }).start();
    }

    /**
     * Resolves the API base URL on a worker thread. It tries the Firebase value first (JSON keys
     * Api_Url then ApiLink, or the raw body), then Api_Url from appsettings.json. It adds a scheme
     * and api subdomain when missing and ensures a trailing slash. Every path resolves the call
     * and none rejects.
     */
    @PluginMethod
    public void getApiUrl(PluginCall call) {
        Log.d(TAG, "getApiUrl method called from JS");

        new Thread(() -> {
            try {
                String url = getFirebaseUrlFromAssets();
                String result = null;

                if (url != null && !url.isEmpty()) {
                    Log.d(TAG, "Fetching from Firebase: " + url);
                    result = fetchFromFirebase(url);
                }

                // The literal string "null" counts as absent, the same as null or empty.
                if (result == null || result.isEmpty() || result.equals("null")) {
                    Log.d(TAG, "Firebase result null or invalid, falling back to local appsettings");
                    result = getValueFromAppSettings("Api_Url");
                }

                if (result == null || result.isEmpty() || result.equals("null")) {
                    Log.w(TAG, "Local config also failed, using hardcoded production fallback");
                }

                if (!result.toLowerCase().startsWith("http")) {
                    if (url != null && url.toLowerCase().contains("demoacme")) {
                        result = "https://demoapi." + result;
                    } else {
                        result = "https://api." + result;
                    }
                }

                if (!result.endsWith("/")) {
                    result += "/";
                }
                cachedApiUrl = result;

                Log.d(TAG, "Final API URL resolved and sent to JS: " + cachedApiUrl);

                JSObject ret = new JSObject();
                ret.put("value", cachedApiUrl);
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure resolves with the last good URL, or "" if none has been resolved yet
                // in this instance.
                Log.e(TAG, "Critical error in getApiUrl", e);
                JSObject ret = new JSObject();
                ret.put("value", cachedApiUrl);
                call.resolve(ret);
            }
        }).start();
    }

    /**
     * Resolves a runtime hostname template (e.g. "https://{{hostname}}/refer") to a full URL. The domain
     * comes from the persisted cache, then a bounded Firebase fetch, then the domain in appsettings.json;
     * "localhost" is the last resort.
     */
    public static String resolveHostname(Context context, String template) {
        // Strings without the token skip all domain work, including the possible blocking fetch.
        if (template == null || !template.contains(HOSTNAME_TOKEN)) {
            return template;
        }

        String domain = null;
        try {
            domain = getCachedDomain(context);
            // The blocking fetch runs only when nothing is cached, such as on first launch or
            // after app data is cleared, and it blocks the calling thread for at most
            // FIRST_LAUNCH_FETCH_TIMEOUT_MS.
            if (domain == null) {
                domain = fetchDomainBlocking(context, FIRST_LAUNCH_FETCH_TIMEOUT_MS);
            }
            if (domain == null) {
                // Local fallback; the warning below is also logged when this returns null.
                domain = domainFromAppSettings(context);
                Log.w(TAG, "Firebase domain unavailable, falling back to appsettings domain: " + domain);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error resolving the domain", e);
        }

        if (domain == null) {
            Log.e(TAG, "No domain could be resolved for " + template + "; falling back to localhost");
            // Returns bare "localhost", not the template with localhost substituted, so the scheme
            // and path are dropped.
            return "localhost";
        }

        return applyHostnameTemplate(template, withSubdomain(domain));
    }

    // Adds the subdomain: "demo." for the demo domain family, "www." for everything else. A domain that
    // already starts with it is left alone.
    static String withSubdomain(String domain) {
        String subdomain = domain.contains(DEMO_DOMAIN) ? DEMO_PREFIX : DEFAULT_PREFIX;
        return domain.startsWith(subdomain) ? domain : subdomain + domain;
    }

    // Applies the domain by replacing the {{hostname}} token.
    static String applyHostnameTemplate(String template, String domain) {
        // Only the first occurrence of the token is replaced.
        int at = template.indexOf(HOSTNAME_TOKEN);
        if (at < 0) {
            return template;
        }

        String before = template.substring(0, at);
        String after = template.substring(at + HOSTNAME_TOKEN.length());

        // If the domain already starts with the text before the token, the domain replaces that text.
        if (!before.isEmpty() && domain.startsWith(before)) {
            return domain + after;
        }

        return before + domain + after;
    }

    /**
     * Empty and absent values both read as null, so callers only need to test for null.
     */
    public static String getCachedDomain(Context context) {
        String domain = runtimePrefs(context).getString(KEY_DOMAIN, null);
        return (domain == null || domain.isEmpty()) ? null : domain;
    }

    /**
     * Uses the application context, so the same store is reached whatever Context is passed in.
     */
    private static SharedPreferences runtimePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE);
    }

    // Runs the Firebase fetch on a daemon thread and waits at most timeoutMs. A late result still lands
    // in the cache for the next launch.
    private static String fetchDomainBlocking(Context context, int timeoutMs) {
        // Uses the application context so the worker, which may outlive the wait, holds no
        // activity reference.
        final Context appContext = context.getApplicationContext();
        final AtomicReference<String> result = new AtomicReference<>(null);
        final CountDownLatch done = new CountDownLatch(1);

        Thread worker = new Thread(() -> {
            try {
                result.set(fetchDomainFromFirebase(appContext));
            } finally {
                done.countDown();
            }
        });
        // A daemon thread, so a fetch still running after the timeout cannot keep the JVM alive.
        worker.setDaemon(true);
        worker.start();

        try {
            // On timeout the worker keeps running and result.get() returns null here. Any later
            // value is only stored in prefs by fetchDomainFromFirebase, ready for the next launch.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "Timed out after " + timeoutMs + "ms waiting for the Firebase domain");
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller; any result already set is still
            // returned.
            Thread.currentThread().interrupt();
        }

        return result.get();
    }

    private static String fetchDomainFromFirebase(Context context) {
        try {
            // Firebase_URL is read against the saved Capacitor server path, because this static
            // method has no bridge to ask.
            String firebaseUrl = readAppSetting(context, savedServerBasePath(context), "Firebase_URL");
            if (firebaseUrl == null || firebaseUrl.isEmpty()) {
                Log.w(TAG, "No Firebase_URL in appsettings.json; cannot resolve the domain");
                return null;
            }

            // A value that fails normalizeHost is neither cached nor returned, so a bad remote
            // value never overwrites a good cached domain.
            String domain = normalizeHost(fetchFromFirebase(firebaseUrl, DOMAIN_KEYS));
            if (domain != null) {
                // apply() writes to disk asynchronously, but the in-memory prefs hold the value at
                // once, so getCachedDomain in this process sees it immediately.
                runtimePrefs(context).edit().putString(KEY_DOMAIN, domain).apply();
                Log.d(TAG, "Firebase domain resolved: " + domain);
            }
            return domain;
        } catch (Exception e) {
            Log.e(TAG, "Error resolving domain from Firebase", e);
            return null;
        }
    }

    // The domain configured in appsettings.json: DesktopLink's host, or else Api_Url's host without a
    // leading "api.".
    private static String domainFromAppSettings(Context context) {
        String savedServerPath = savedServerBasePath(context);

        // DesktopLink wins whenever it normalizes to a valid host; Api_Url is only a fallback.
        String host = normalizeHost(readAppSetting(context, savedServerPath, "DesktopLink"));
        if (host != null) {
            return host;
        }

        host = normalizeHost(readAppSetting(context, savedServerPath, "Api_Url"));
        if (host != null && host.startsWith("api.")) {
            host = host.substring("api.".length());
        }
        return host;
    }

    // Lowercases, drops trailing dots and strips a leading www./demo./m. label, so hosts that differ only
    // in that label compare equal.
    static String baseDomain(String host) {
        if (host == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the device language.
        String h = host.trim().toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        if (h.isEmpty()) {
            return null;
        }
        for (String label : HOST_LABELS) {
            if (h.startsWith(label)) {
                return h.substring(label.length());
            }
        }
        return h;
    }

    /**
     * Whether a host is one of the app's own hosts: a local dev host, or one whose base domain matches the
     * cached Firebase domain or the appsettings.json domain.
     */
    public static boolean isAppHost(Context context, String host) {
        // A null host, a blank host or a host made only of dots has no base, so it is never an app
        // host.
        String base = baseDomain(host);
        if (base == null) {
            return false;
        }
        // Emulator dev servers are hosts we produce ourselves.
        if ("localhost".equals(base) || "10.0.2.2".equals(base)) {
            return true;
        }
        // If nothing is cached, baseDomain returns null and equals(null) is false, so the check
        // simply falls through to the appsettings domain.
        if (base.equals(baseDomain(getCachedDomain(context)))) {
            return true;
        }
        return base.equals(baseDomain(appSettingsDomain(context)));
    }

    /**
     * Resolves once per process. Two threads racing here both compute and store the same value,
     * and volatile makes the stored string visible to other threads.
     */
    private static String appSettingsDomain(Context context) {
        String domain = appSettingsDomainCache;
        if (domain == null) {
            String resolved = domainFromAppSettings(context);
            domain = resolved != null ? resolved : "";
            appSettingsDomainCache = domain;
        }
        return domain.isEmpty() ? null : domain;
    }

    /**
     * Delivers a "returnToApp" event to the web layer's JS listeners, retained until a listener
     * consumes it.
     */
    public static void notifyReturnToApp(String url) {
        // Returns early when no plugin has loaded yet or it has been garbage-collected; the event
        // is then dropped, not queued.
        AppConfigPlugin plugin = activeInstance == null ? null : activeInstance.get();
        if (plugin == null) {
            Log.w(TAG, "No live plugin to deliver returnToApp for: " + url);
            return;
        }
        JSObject data = new JSObject();
        // A null url is sent as "" so listeners always receive a string.
        data.put("url", url == null ? "" : url);
        plugin.notifyListeners("returnToApp", data, true);
    }

    /**
     * Tells the web layer's JS listeners that the web view was closed.
     */
    public static void notifyWebViewClosed() {
        // Drops the event silently when no live plugin exists, and does not retain it for
        // listeners added later.
        AppConfigPlugin plugin = activeInstance == null ? null : activeInstance.get();
        if (plugin != null) {
            plugin.notifyListeners("webViewClosed", new JSObject());
        }
    }

    // Reduces a configured value to the single shape a host has: lowercase, no scheme, no credentials,
    // no port, no path, no trailing dot. null when what remains is not a host we could match.
    static String normalizeHost(String raw) {
        if (raw == null) {
            return null;
        }
        // Quotes are removed anywhere in the value, which covers JSON string values returned raw.
        String host = raw.trim().replace("\"", "");
        if (host.isEmpty() || host.equalsIgnoreCase("null")) {
            return null;
        }

        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + "://".length());
        }

        int credentials = host.indexOf('@');
        if (credentials >= 0) {
            host = host.substring(credentials + 1);
        }

        int path = host.indexOf('/');
        if (path >= 0) {
            host = host.substring(0, path);
        }

        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }

        host = host.toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }

        // Letters, digits, dot, hyphen; at least one dot; a letter-led TLD. Anything else is not ours.
        if (!host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z][a-z0-9-]+")) {
            return null;
        }
        return host;
    }

    // The server base path saved in Capacitor's web view settings, or null when it is unset or no longer
    // exists on disk.
    private static String savedServerBasePath(Context context) {
        // A path whose directory no longer exists is treated as unset, so readAppSetting falls
        // back to the bundled assets.
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
            String path = prefs.getString("serverBasePath", null);
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                return path;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Could not read the saved server base path: " + e.getMessage());
            return null;
        }
    }

    // Re-resolves the domain from Firebase. A changed domain is cached for the next launch and reported
    // to the web layer via `domainChanged`.
    private void refreshDomainInBackground() {
        // The previous value is read before the thread starts, so the comparison is against the
        // domain this launch began with.
        final Context context = getContext().getApplicationContext();
        final String previous = getCachedDomain(context);
        new Thread(() -> {
            // Warm the appsettings.json domain cache used by isAppHost().
            appSettingsDomain(context);
            String current = fetchDomainFromFirebase(context);
            // Nothing to report when the fetch failed or the domain is unchanged.
            if (current == null || current.equals(previous)) {
                return;
            }
            Log.i(TAG, "Domain rotated: " + previous + " -> " + current + " (applies on next launch)");
            JSObject data = new JSObject();
            data.put("previous", previous == null ? "" : previous);
            data.put("current", current);
            // Retained until consumed, so a listener that registers after the refresh finishes
            // still receives the event.
            notifyListeners("domainChanged", data, true);
        }).start();
    }

    @PluginMethod
    public void getHostname(PluginCall call) {
        JSObject ret = new JSObject();
        // hostname is the bridge's current host and domain is the cached resolved domain; each
        // falls back to "" when unavailable.
        ret.put("hostname", getBridge() != null && getBridge().getHost() != null ? getBridge().getHost() : "");
        // Expose the resolved domain so the web layer can prompt the client when it rotates.
        String domain = getCachedDomain(getContext());
        ret.put("domain", domain != null ? domain : "");
        call.resolve(ret);
    }

    /**
     * Used by checkVersion and getApiUrl; looks for Api_Url and then ApiLink when the body is
     * JSON.
     */
    private static String fetchFromFirebase(String url) {
        return fetchFromFirebase(url, new String[] { "Api_Url", "ApiLink" });
    }

    /**
     * Makes a single GET with 5 s connect and read timeouts. A 200 body that is empty or the text
     * null gives null. A body starting with { is parsed as JSON, and the first non-empty value
     * among objectKeys is returned. Any other body is returned with quotes removed, so "x.com"
     * becomes x.com. Other status codes and any exception also give null.
     */
    private static String fetchFromFirebase(String url, String[] objectKeys) {
        HttpURLConnection conn = null;
        try {
            URI uri = new URI(url);
            URL targetUrl = uri.toURL();
            conn = (HttpURLConnection) targetUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                // readLine drops line breaks, so a multi-line body is joined into one line before
                // parsing.
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();

                String res = content.toString().trim();
                if (!res.isEmpty() && !res.equals("null")) {
                    if (res.startsWith("{")) {
                        JSONObject json = new JSONObject(res);
                        for (String key : objectKeys) {
                            // optString with a null fallback returns null for a missing key, and
                            // returns the string form of a non-string value.
                            String value = json.optString(key, null);
                            if (value != null && !value.isEmpty()) {
                                return value;
                            }
                        }
                        return null;
                    }
                    return res.replace("\"", "");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching from Firebase: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private String getFirebaseUrlFromAssets() {
        return getValueFromAppSettings("Firebase_URL");
    }

    /**
     * Uses the live bridge's server base path, unlike the static callers, which use the saved one.
     */
    private String getValueFromAppSettings(String key) {
        return readAppSetting(getContext(), getBridge() != null ? getBridge().getServerBasePath() : null, key);
    }

    /**
     * Lookup order: a recursive search under serverPath, then three fixed paths under it, then the
     * assets public/appsettings.json, then the assets appsettings.json. The key is read from an
     * App_Settings object when one exists, otherwise from the root. Errors and a missing file give
     * null.
     */
    private static String readAppSetting(Context context, String serverPath, String key) {
        try {
            JSONObject actualSettings = null;
            Log.d(TAG, "Server base path: " + serverPath);

            if (serverPath != null && !serverPath.isEmpty()) {
                File serverDir = new File(serverPath);
                if (serverDir.exists() && serverDir.isDirectory()) {
                    Log.d(TAG, "Server directory exists: " + serverDir.getAbsolutePath());
                    File[] files = serverDir.listFiles();
                    if (files != null) {
                        Log.d(TAG, "Files in server directory:");
                        for (File file : files) {
                            Log.d(TAG, "  - " + file.getAbsolutePath() + " (exists: " + file.exists() + ", isFile: "
                                    + file.isFile() + ")");
                        }
                    }
                    // Depth-first search that returns the first appsettings.json found in listing
                    // order, which listFiles does not guarantee to be stable.
                    actualSettings = findAppSettingsRecursively(serverDir);
                } else {
                    Log.w(TAG, "Server directory does not exist: " + serverDir.getAbsolutePath());
                }

                // The fixed paths are checked only when the recursive search found nothing; the
                // first path that exists is used.
                if (actualSettings == null) {
                    String[] possiblePaths = {
                            serverPath + "/appsettings.json",
                            serverPath + "/public/appsettings.json",
                            serverPath + "/www/appsettings.json"
                    };

                    for (String path : possiblePaths) {
                        File updatedFile = new File(path);
                        Log.d(TAG, "Checking for appsettings.json at: " + updatedFile.getAbsolutePath());
                        if (updatedFile.exists()) {
                            Log.d(TAG, "Found appsettings.json at OTA path: " + updatedFile.getAbsolutePath());
                            actualSettings = readJsonFromFile(updatedFile);
                            break;
                        }
                    }
                }
            }

            if (actualSettings == null) {
                Log.d(TAG, "Reading appsettings.json from bundled assets");
                try {
                    // Asset paths are relative to the APK's assets root.
                    InputStream is = context.getAssets().open("public/appsettings.json");
                    actualSettings = readJsonFromInputStream(is);
                    is.close();
                } catch (Exception e) {
                    Log.w(TAG, "Could not read from public/appsettings.json, trying root appsettings.json");
                    // If this open also fails, the exception reaches the outer catch and the
                    // method returns null.
                    InputStream is = context.getAssets().open("appsettings.json");
                    actualSettings = readJsonFromInputStream(is);
                    is.close();
                }
            }

            if (actualSettings != null) {
                // When App_Settings exists, the root object is never consulted, even if the key is
                // missing from App_Settings.
                if (actualSettings.has("App_Settings")) {
                    JSONObject appSettings = actualSettings.getJSONObject("App_Settings");
                    String value = appSettings.optString(key, null);
                    Log.d(TAG, "Found value for key '" + key + "' in App_Settings: " + value);
                    return value;
                }

                String value = actualSettings.optString(key, null);
                Log.d(TAG, "Found value for key '" + key + "' in root: " + value);
                return value;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading configuration: " + e.getMessage(), e);
        }

        Log.w(TAG, "Could not find value for key: " + key);
        return null;
    }

    /**
     * Checks each entry in listing order, and searches a directory fully before moving to later
     * siblings. A listing or parse error ends the whole search with null.
     */
    private static JSONObject findAppSettingsRecursively(File directory) {
        try {
            File[] files = directory.listFiles();
            if (files == null)
                return null;

            for (File file : files) {
                if (file.getName().equals("appsettings.json") && file.isFile()) {
                    return readJsonFromFile(file);
                }

                if (file.isDirectory()) {
                    JSONObject result = findAppSettingsRecursively(file);
                    if (result != null)
                        return result;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * try-with-resources closes the file even when parsing throws.
     */
    private static JSONObject readJsonFromFile(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readJsonFromInputStream(fis);
        }
    }

    /**
     * Accepts JSON containing // line comments by removing them before parsing.
     */
    private static JSONObject readJsonFromInputStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            String cleanedLine = line.replaceAll("(?<!:)//.*", "");
            sb.append(cleanedLine).append("\n");
        }
        return new JSONObject(sb.toString());
    }
}
