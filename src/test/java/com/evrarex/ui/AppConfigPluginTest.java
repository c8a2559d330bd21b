/*
 * Drives AppConfigPlugin under Robolectric, first through MainActivity and the bridge and then
 * through its static helpers. A bridge test launches MainActivity, posts a Capacitor message with
 * WebLayer.post and waits in take for the reply with the same callbackId, which it removes from
 * the static WebLayer.received list. Tests arrange the rest themselves: the cached domain and
 * live-update path in SharedPreferences, a settings folder under the files dir, and a real HTTP
 * server on port 9000. Helpers write preferences with commit, so the plugin's next call already
 * reads the new value.
 */
package com.evrarex.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrarex.stubs.FirebaseStandIn;
import com.evrarex.stubs.WebLayer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each job of the app through MainActivity as Android starts it and androidBridge as the web layer
 * calls it, then the rules the jobs rest on. The bundled appsettings.json names Firebase at
 * 127.0.0.1:9000, where a test starts FirebaseStandIn with its own data; without it, fetches fail.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigPluginTest {
    private static final String FIREBASE =
            "{\"config\":{\"Domain\":\"mainsite.example\",\"Api_Url\":\"mainsite.example\"},\"currentVersion\":\"1.0.0\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer firebase;
    /**
     * Volatile because checkExit can run on Capacitor's plugin thread while the test thread reads
     * the value afterwards.
     */
    private volatile Integer exitStatus;

    @Before
    public void forgetEarlierMessages() {
        // The list is static, so a leftover reply from an earlier test could match a reused id
        // such as "1".
        WebLayer.received.clear();
    }

    @After
    public void stopFirebase() {
        // Stopping with delay 0 frees port 9000 at once, so the next test can bind it again.
        if (firebase != null) {
            firebase.stop(0);
        }
    }

    private void firebase(String data) throws Exception {
        // Two servers cannot bind port 9000, so any running one is stopped before the new data is
        // served.
        stopFirebase();
        firebase = FirebaseStandIn.start(9000, data);
    }

    private static MainActivity launch() {
        // setup runs the Activity through resume, so the bridge and the plugin registered in
        // onCreate exist before any post.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String take(String callbackId) throws Exception {
        String message = WebLayer.take(callbackId);
        // A null here means ten seconds passed without a reply, and the message lists what arrived
        // instead.
        assertNotNull("nothing for callback " + callbackId + ": " + WebLayer.received, message);
        // The JSON writer may escape / as \/, so unescaping lets assertions compare plain URLs.
        return message.replace("\\/", "/");
    }

    private static String call(MainActivity activity, String id, String method, String options) throws Exception {
        // The options text is inserted as raw JSON, so callers pass "{}" when there are none.
        WebLayer.post(activity, "{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppConfigPlugin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return take(id);
    }

    // Calls run in order on Capacitor's plugin thread, so the listener is in place once a later call answers.
    private static void listen(MainActivity activity, String id, String eventName) throws Exception {
        WebLayer.post(activity, "{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppConfigPlugin\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + eventName + "\"}}");
        // The "after-" prefix keeps this reply's id apart from the listener's id, whose events the
        // test takes later.
        call(activity, "after-" + id, "getHostname", "{}");
    }

    private static boolean answered(String callbackId) {
        // Unlike take, this runs the looper only once and neither waits nor removes anything, so
        // it serves to show that nothing came.
        shadowOf(Looper.getMainLooper()).idle();
        return WebLayer.received.toString().contains("\"callbackId\":\"" + callbackId + "\"");
    }

    private static ActivityController<WebViewActivity> openWebView(MainActivity activity, String url) throws Exception {
        // For an http(s) URL the reply alone is not the result: the plugin also asks Android to
        // start the browser, and that Intent is checked next.
        call(activity, "open", "openWebView", "{\"url\":\"" + url + "\",\"title\":\"Pay\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Building from that Intent gives the browser the url and title extras, as Android would.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static WebView webViewOf(WebViewActivity browser) {
        // WebViewActivity sets the WebView as its whole content view, so it is child 0 of the
        // content frame.
        return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void cacheDomain(String domain) {
        // An empty string reads back as no cached domain, which makes resolveHostname go on to
        // Firebase.
        context.getSharedPreferences("evrarex_runtime_config", 0).edit().putString("current_domain", domain).commit();
    }

    private String resolve(String template) {
        // resolveHostname is static and takes a Context, so these tests need no Activity or
        // bridge.
        return AppConfigPlugin.resolveHostname(context, template);
    }

    // A live update's folder with appsettings.json one level down, as the recursive search finds it.
    private String settingsFolder(String json) throws Exception {
        // Every call rewrites the same live/public/appsettings.json, so the latest call's settings
        // win.
        File folder = new File(context.getFilesDir(), "live");
        new File(folder, "public").mkdirs();
        Files.write(new File(folder, "public/appsettings.json").toPath(), json.getBytes(UTF_8));
        return folder.getPath();
    }

    private void saveAsLiveUpdate(String folder) {
        // This preference is where Capacitor keeps a persisted server base path; tests without a
        // running bridge use it instead of setServerBasePath.
        context.getSharedPreferences("CapWebViewSettings", 0).edit().putString("serverBasePath", folder).commit();
    }

    // System.exit is caught and recorded, so the test JVM lives on.
    private String withExitCaught(Callable<String> job) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // The checkPermission overrides allow everything else, so only System.exit is intercepted;
        // throwing from checkExit stops the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkPermission(Permission permission, Object context) {}

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            return job.call();
        } finally {
            // The earlier manager is restored even when the job throws.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void openWebViewShowsHttpInTheAppAndHandsOtherSchemesToAndroid() throws Exception {
        // With the domain cached, {{hostname}} below resolves without reaching Firebase.
        cacheDomain("mainsite.example");
        MainActivity activity = launch();

        WebViewActivity browser = openWebView(activity, "https://pay.example.net/checkout").get();
        assertEquals("https://pay.example.net/checkout", shadowOf(webViewOf(browser)).getLastLoadedUrl());
        assertEquals("Pay", browser.getSupportActionBar().getTitle());
        browser = openWebView(activity, "https://{{hostname}}/refer").get();
        assertEquals("https://www.mainsite.example/refer", shadowOf(webViewOf(browser)).getLastLoadedUrl());

        // A non-http scheme gets a success reply and goes to Android as ACTION_VIEW with the URL
        // as data.
        assertTrue(call(activity, "1", "openWebView", "{\"url\":\"tel:+15550100\"}").contains("\"success\":true"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // A call without url is rejected with this message.
        assertTrue(call(activity, "2", "openWebView", "{\"title\":\"Pay\"}").contains("\"message\":\"URL is required\""));
    }

    @Test
    public void exitAppEndsTheProcess() throws Exception {
        MainActivity activity = launch();
        withExitCaught(() -> call(activity, "1", "exitApp", "{}"));
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    @Test
    public void restartAppRelaunchesThroughTheLaunchIntentAndEndsTheProcess() throws Exception {
        MainActivity activity = launch();
        withExitCaught(() -> call(activity, "1", "restartApp", "{}"));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The plugin finishes the Activity before exiting, and the exit status is 0.
        assertTrue(activity.isFinishing());
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    @Test
    public void wasCacheClearedIsTrueFirstAndAfterTheCacheDirWasCleared() throws Exception {
        MainActivity activity = launch();
        assertTrue(call(activity, "1", "wasCacheCleared", "{}").contains("\"cleared\":true"));
        assertTrue(call(activity, "2", "wasCacheCleared", "{}").contains("\"cleared\":false"));
        // Emptying the cache directory makes the next answer true again, so the answer depends on
        // what that directory holds.
        for (File file : activity.getCacheDir().listFiles()) {
            file.delete();
        }
        assertTrue(call(activity, "3", "wasCacheCleared", "{}").contains("\"cleared\":true"));
    }

    @Test
    public void checkVersionComparesAppVersionWithFirebase() throws Exception {
        firebase(FIREBASE);
        String answer = call(launch(), "1", "checkVersion", "{}");
        assertTrue(answer, answer.contains("\"appVersion\":\"1.0.0\",\"firebaseVersion\":\"1.0.0\",\"versionMatch\":true"));
    }

    @Test
    public void checkVersionWithoutFirebaseOrItsSetting() throws Exception {
        MainActivity activity = launch();
        // With no server listening, the reply still comes, with an empty firebaseVersion and
        // versionMatch false.
        assertTrue(call(activity, "1", "checkVersion", "{}").contains("\"firebaseVersion\":\"\",\"versionMatch\":false"));
        activity.getBridge().setServerBasePath(settingsFolder("{\"App_Settings\":{\"App_Version\":\"1.0.0\"}}"));
        // Settings that name only App_Version lack the Firebase entries, and the call answers with
        // this message.
        assertTrue(call(activity, "2", "checkVersion", "{}").contains("\"message\":\"Missing configuration\""));
    }

    @Test
    public void getApiUrlPrefixesTheFirebaseValueWithHttpsApi() throws Exception {
        firebase(FIREBASE);
        assertTrue(call(launch(), "1", "getApiUrl", "{}").contains("\"value\":\"https://api.mainsite.example/\""));
    }

    @Test
    public void getApiUrlFallsBackToApiUrlAndUsesDemoapiForDemoFirebaseUrls() throws Exception {
        firebase("{\"demoacme\":{\"Api_Url\":\"acmesoft.example\"}}");
        MainActivity activity = launch();
        // Firebase has nothing at config: appsettings' Api_Url, given its trailing slash.
        activity.getBridge().setServerBasePath(settingsFolder("{\"App_Settings\":{\"Api_Url\":\"https://api.fallback.example\","
                + "\"Firebase_URL\":\"http://127.0.0.1:9000/config.json\"}}"));
        assertTrue(call(activity, "1", "getApiUrl", "{}").contains("\"value\":\"https://api.fallback.example/\""));
        // The demoacme.json path serves an Api_Url of acmesoft.example, and for this demo-named
        // Firebase URL the expected prefix is demoapi. instead of api.
        activity.getBridge().setServerBasePath(settingsFolder(
                "{\"App_Settings\":{\"Firebase_URL\":\"http://127.0.0.1:9000/demoacme.json\"}}"));
        assertTrue(call(activity, "2", "getApiUrl", "{}").contains("\"value\":\"https://demoapi.acmesoft.example/\""));
    }

    @Test
    public void getHostnameGivesTheBridgeHostAndTheCachedDomain() throws Exception {
        cacheDomain("cached.example");
        String answer = call(launch(), "1", "getHostname", "{}");
        assertTrue(answer, answer.contains("\"hostname\":\"localhost\",\"domain\":\"cached.example\""));
    }

    @Test
    public void backKeyReachesTheWebLayerAsBackButton() throws Exception {
        MainActivity activity = launch();
        listen(activity, "1", "backButton");
        // Both key events are sent because Android starts back handling on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        take("1");
        // MainActivity's onBackPressed does not call super, so the Activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void domainChangedIsSentOnlyWhenFirebaseServesAnotherDomain() throws Exception {
        firebase(FIREBASE);
        cacheDomain("old.example");
        listen(launch(), "1", "domainChanged");
        assertTrue(take("1").contains("\"previous\":\"old.example\",\"current\":\"mainsite.example\""));

        // mainsite.example, which Firebase still serves, is now the cached domain, so no event is
        // expected; the sleep gives the fetch time to end before the check.
        listen(launch(), "2", "domainChanged");
        Thread.sleep(1000);
        assertFalse(answered("2"));
    }

    @Test
    public void aNavigationToAnAppHostReturnsToTheAppAndClosesTheBrowser() throws Exception {
        MainActivity activity = launch();
        listen(activity, "1", "returnToApp");
        WebViewActivity browser = openWebView(activity, "https://pay.example.net/checkout").get();
        WebView webView = webViewOf(browser);
        // The client is called directly, so the test needs no page loads.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A foreign host returns false, so the WebView loads it itself and the browser stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example.net/confirm"));
        assertFalse(browser.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.mainsite.example/done"));
        assertTrue(take("1").contains("\"data\":{\"url\":\"https://www.mainsite.example/done\"}"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void closingTheBrowserTellsTheWebLayerOnce() throws Exception {
        MainActivity activity = launch();
        listen(activity, "1", "webViewClosed");
        ActivityController<WebViewActivity> browser = openWebView(activity, "https://pay.example.net/checkout");
        // recreate destroys without finishing, so onDestroy must not send webViewClosed here.
        browser.recreate();
        // The WebView is looked up again because recreate built a new one.
        WebView webView = webViewOf(browser.get());

        shadowOf(webView).setCanGoBack(true);
        browser.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Going back in history neither closes the browser nor sends an event.
        assertFalse(answered("1"));

        shadowOf(webView).setCanGoBack(false);
        browser.get().onBackPressed();
        browser.pause().stop().destroy();
        take("1");
        // Exactly one event is expected, from the destroy that follows the finishing back press.
        assertFalse(answered("1"));
    }

    @Test
    public void resolveHostnameTakesTheCacheThenFirebaseThenAppSettingsElseLocalhost() throws Exception {
        firebase("{\"config\":{\"Domain\":\"firebase.example\"}}");
        cacheDomain("cached.example");
        assertEquals("https://www.cached.example/refer", resolve("https://{{hostname}}/refer"));
        cacheDomain("");
        // With the cache emptied, the value fetched from Firebase is used and stored as the cached
        // domain.
        assertEquals("https://www.firebase.example/refer", resolve("https://{{hostname}}/refer"));
        assertEquals("firebase.example", AppConfigPlugin.getCachedDomain(context));

        firebase.stop(0);
        // The cache is emptied again because the fetch above filled it.
        cacheDomain("");
        assertEquals("https://www.mainsite.example/refer", resolve("https://{{hostname}}/refer"));
        saveAsLiveUpdate(settingsFolder("{\"App_Settings\":{}}"));
        // Settings with no domain make the whole result "localhost" rather than a filled-in URL.
        assertEquals("localhost", resolve("https://{{hostname}}/refer"));
    }

    @Test
    public void hostnameTemplateAndSubdomainRules() {
        assertNull(resolve(null));
        // A URL without the token comes back unchanged.
        assertEquals("https://pay.example.net/", resolve("https://pay.example.net/"));
        cacheDomain("acmesoft.example");
        assertEquals("https://demo.acmesoft.example/", resolve("https://{{hostname}}/"));
        cacheDomain("www.mainsite.example");
        assertEquals("https://www.mainsite.example/", resolve("https://{{hostname}}/"));
        // Text before the token that the domain already starts with is replaced; only the first token is.
        assertEquals("www.mainsite.example/{{hostname}}", resolve("www.{{hostname}}/{{hostname}}"));
    }

    @Test
    public void appSettingsAreReadFromTheLiveUpdateFolderThenTheBundledOne() throws Exception {
        // With no cache and no Firebase, resolveHostname shows the appsettings.json domain.
        saveAsLiveUpdate(settingsFolder("{\"DesktopLink\":\"https://root.example\", // root keys are ignored\n"
                + "\"App_Settings\":{\"Api_Url\":\"https://api.inner.example\"}}"));
        // The // comment in the JSON is tolerated, root keys are skipped when App_Settings exists,
        // and the api. label of Api_Url is dropped.
        assertEquals("https://www.inner.example/", resolve("https://{{hostname}}/"));
        saveAsLiveUpdate(settingsFolder("{\"DesktopLink\":\"https://m.rootkeys.example/home\"}"));
        // Without App_Settings the root DesktopLink is used, and its m. label is kept here.
        assertEquals("https://www.m.rootkeys.example/", resolve("https://{{hostname}}/"));
        saveAsLiveUpdate(new File(context.getFilesDir(), "gone").getPath());
        // A live-update folder that does not exist falls back to the bundled appsettings.json.
        assertEquals("https://www.mainsite.example/", resolve("https://{{hostname}}/"));
    }

    @Test
    public void firebaseAnswersForTheDomain() throws Exception {
        String[][] answers = {
            // Keys are tried in the plugin's order, whatever the object's order.
            { "{\"config\":{\"Api_Url\":\"api-key.example\",\"Hostname\":\"host-key.example\"}}", "www.host-key.example" },
            { "{\"config\":\"bare.example\"}", "www.bare.example" },
            { "{}", "www.mainsite.example" },
            { "{\"config\":\"\"}", "www.mainsite.example" },
        };
        for (String[] answer : answers) {
            firebase(answer[0]);
            // Each successful fetch caches its domain, so the cache is emptied before the next
            // row.
            cacheDomain("");
            assertEquals(answer[0], "https://" + answer[1] + "/", resolve("https://{{hostname}}/"));
        }

        stopFirebase();
        firebase = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9000), 0);
        firebase.createContext("/", exchange -> {
            // A 500 with no body must also fall back to the bundled domain.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        firebase.start();
        cacheDomain("");
        assertEquals("https://www.mainsite.example/", resolve("https://{{hostname}}/"));
    }

    @Test
    public void hostsAreNormalizedAndMatchedOnTheirBaseDomain() {
        // Spaces and quotes are trimmed; scheme, user info, port and path are dropped, along with
        // a trailing dot, and the host is lowercased.
        assertEquals("shop.example", AppConfigPlugin.normalizeHost(" \"HTTPS://user:pw@Shop.Example.:8080/a:b\" "));
        // The text "null", localhost, names with underscores and IPv4 addresses all normalize to
        // null.
        assertNull(AppConfigPlugin.normalizeHost("null"));
        assertNull(AppConfigPlugin.normalizeHost("localhost"));
        assertNull(AppConfigPlugin.normalizeHost("bad_host.example"));
        assertNull(AppConfigPlugin.normalizeHost("10.0.0.1"));
        assertEquals("shop.example", AppConfigPlugin.baseDomain(" M.Shop.Example. "));
        assertEquals("demo.shop.example", AppConfigPlugin.baseDomain("www.demo.shop.example"));

        assertTrue(AppConfigPlugin.isAppHost(context, "localhost"));
        assertTrue(AppConfigPlugin.isAppHost(context, "10.0.2.2"));
        assertTrue(AppConfigPlugin.isAppHost(context, "demo.mainsite.example"));
        assertFalse(AppConfigPlugin.isAppHost(context, "cached.example"));
        assertFalse(AppConfigPlugin.isAppHost(context, null));
        cacheDomain("cached.example");
        assertEquals("cached.example", AppConfigPlugin.getCachedDomain(context));
        assertTrue(AppConfigPlugin.isAppHost(context, "m.cached.example"));
        cacheDomain("");
        assertNull(AppConfigPlugin.getCachedDomain(context));
    }
}
