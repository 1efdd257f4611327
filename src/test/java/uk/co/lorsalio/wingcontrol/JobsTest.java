/*
 * Drives the real MainActivity under Robolectric and checks what the user sees by acting as the
 * system around it. NSD callbacks are fired by hand on the listeners the app registered with
 * ShadowNsdManager, page loads and load errors are reported through the WebViewClient, and work
 * the app posts runs only when the main looper is idled or advanced. Each test starts with launch,
 * which writes the remembered Mac to preferences before the activity is built and then fills the
 * fields the helpers share. The page's state is read back by parsing the last JavaScript the
 * activity evaluated, so state() only sees the most recent wcUpdate call.
 */
package uk.co.lorsalio.wingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's jobs through the real MainActivity and its MacFinder. The test plays the system:
 * NSD through ShadowNsdManager, the WebView through ShadowWebView, time through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The asset page shown when no Mac page is open; tests compare getLastLoadedUrl against it.
     */
    private static final String START = "file:///android_asset/start.html";

    /**
     * These fields are set by launch and read by every helper, so no helper works before launch
     * has run.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ShadowWebView page;
    private SharedPreferences prefs;
    private ShadowNsdManager nsd;

    /** Starts and resumes the app with the given Mac remembered (null for none). */
    private void launch(String url, String name) {
        // The app reads and writes this same file, so what is written here is what the activity
        // finds at creation, and tests such as job4 read the app's own writes back from it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wing-control", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // A null leaves the key absent rather than storing a value, so launch(null, null) means
        // nothing is remembered.
        if (url != null) editor.putString("mac.url", url);
        if (name != null) editor.putString("mac.name", name);
        // commit writes synchronously, so the values are in place before the activity is built
        // below.
        editor.commit();
        // setup takes the activity through create, start, post-create, resume and visible, so
        // browsing has already begun when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is taken as the first child of the content view; the activity is expected to
        // place it there and nothing before it.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(web);
        // This is the shadow of the activity's own NsdManager, so the listeners the app registers
        // can be read and fired from here.
        nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
        // The shadow WebView never finishes a load by itself, so launch reports the first page as
        // finished, which is what makes the activity push its state to the start page.
        loaded();
    }

    /** The WebView finishes loading whatever was asked last. */
    private void loaded() {
        // Whatever was loaded last is reported as finished, so calling this after the activity
        // loads a new URL simulates that page arriving.
        client().onPageFinished(web, page.getLastLoadedUrl());
    }

    private WebViewClient client() {
        return page.getWebViewClient();
    }

    private void idle() {
        // Runs everything already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void later(long ms) {
        // Moves the fake clock forward by ms and runs whatever falls due in that time; used for
        // retry delays and the hold after a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls the page bridge as a page script would, and lets the posted work run. */
    private Object bridge(String method, Object... args) throws Exception {
        // Looks up the object the activity registered under the name the page script uses.
        Object bridge = page.getJavascriptInterface("WingControlAndroid");
        // The method is matched by name alone and the first public method with that name is
        // invoked.
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            m.setAccessible(true);
            Object result = m.invoke(bridge, args);
            // Idling after the call lets anything the method posted to the main looper run before
            // the test asserts on the result.
            idle();
            return result;
        }
        throw new NoSuchMethodException(method);
    }

    private List<NsdManager.DiscoveryListener> discoveries() {
        // The shadow can return null when no listener was registered for the type, so null becomes
        // an empty list and tests can assert isEmpty after pause.
        List<NsdManager.DiscoveryListener> all = nsd.getDiscoveryListeners(MacFinder.SERVICE_TYPE);
        return all == null ? List.of() : all;
    }

    private NsdManager.DiscoveryListener discovery() {
        List<NsdManager.DiscoveryListener> all = discoveries();
        // Exactly one discovery must be active whenever a test reaches for it, so a missing or
        // duplicated browse fails at that point.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private NsdServiceInfo found(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(MacFinder.SERVICE_TYPE);
        // Announces the service to the single discovery listener; the info is returned so the test
        // can resolve or lose it later.
        discovery().onServiceFound(info);
        return info;
    }

    private List<NsdManager.ResolveListener> resolves(NsdServiceInfo info) {
        List<NsdManager.ResolveListener> all = nsd.getResolveListeners(info);
        return all == null ? List.of() : all;
    }

    private NsdManager.ResolveListener lastResolve(NsdServiceInfo info) {
        List<NsdManager.ResolveListener> all = resolves(info);
        // The newest resolve listener is the pending one and earlier ones belong to earlier
        // attempts, so the list size counts the attempts made for info.
        return all.get(all.size() - 1);
    }

    /** Resolves the pending resolve of info to the given addresses and port 8080. */
    private void resolved(NsdServiceInfo info, String... addresses) throws Exception {
        // A fresh info carries the result, with the same name and type as the found one.
        NsdServiceInfo out = new NsdServiceInfo();
        out.setServiceName(info.getServiceName());
        out.setServiceType(MacFinder.SERVICE_TYPE);
        List<InetAddress> hosts = new ArrayList<>();
        for (String a : addresses) hosts.add(InetAddress.getByName(a));
        // Several addresses may be given; finderSkipsAServiceWithOnlyIpv6Addresses passes only an
        // IPv6 one.
        out.setHostAddresses(hosts);
        // The port is always 8080, which is why every expected URL ends in :8080/.
        out.setPort(8080);
        lastResolve(info).onServiceResolved(out);
        // Idling here lets the activity's update reach the page before the caller asserts.
        idle();
    }

    private void mac(String name, String address) throws Exception {
        resolved(found(name), address);
    }

    /** The state last handed to the start page's wcUpdate. */
    private JSONObject state() throws Exception {
        // The last evaluated script must be a wcUpdate call, so anything evaluated after it, such
        // as the full-screen event, makes this assertion fail.
        String js = page.getLastEvaluatedJavascript();
        String prefix = "window.wcUpdate && window.wcUpdate(";
        assertTrue(js, js.startsWith(prefix));
        // Drops the prefix and the single closing parenthesis: "window.wcUpdate &&
        // window.wcUpdate({...})" leaves "{...}".
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    private String macs() throws Exception {
        JSONArray macs = state().getJSONArray("macs");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < macs.length(); i++) {
            JSONObject m = macs.getJSONObject(i);
            s.append(m.getString("name")).append('=').append(m.getString("url")).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Only the URL and the main-frame flag vary; every other property is fixed to a plain GET with
     * a gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void fails(String url) {
        // Reports a main-frame load error, with no error object, then reports whatever the
        // activity loaded in response as finished, so its state is sent.
        client().onReceivedError(web, request(url, true), null);
        loaded();
    }

    // ---- the jobs ----

    @Test
    public void job2_rememberedMacOpensAtLaunch() {
        launch("http://127.0.0.2:8080/", "Studio");
        // The remembered URL is loaded in place of the start page.
        assertEquals("http://127.0.0.2:8080/", page.getLastLoadedUrl());
    }

    @Test
    public void job3_foundMacsReachTheStartPageInOrderAndLeaveWhenLost() throws Exception {
        launch(null, null);
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        // While browsing, exactly one Wi-Fi lock is held.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        NsdServiceInfo a = found("A");
        NsdServiceInfo b = found("B");
        // B gets no resolve until A's resolve has finished, because resolves run one at a time.
        assertTrue("one resolve at a time", resolves(b).isEmpty());
        resolved(a, "127.0.0.2");
        resolved(b, "127.0.0.3");
        // The list keeps the order in which the services resolved.
        assertEquals("A=http://127.0.0.2:8080/ B=http://127.0.0.3:8080/", macs());

        discovery().onServiceLost(a);
        idle();
        assertEquals("B=http://127.0.0.3:8080/", macs());

        // Pausing must stop the browse and release the lock.
        controller.pause();
        assertTrue(discoveries().isEmpty());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        controller.resume();
        // Resuming starts a new browse, and when it fails to start the lock must be released
        // again.
        discovery().onStartDiscoveryFailed(MacFinder.SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals("a failed start releases the lock", 0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void job4_connectRemembersTheMacAndOpensIt() throws Exception {
        launch(null, null);
        bridge("connect", "http://127.0.0.2:8080/", "Studio");
        assertEquals("http://127.0.0.2:8080/", page.getLastLoadedUrl());
        assertEquals("http://127.0.0.2:8080/", prefs.getString("mac.url", null));
        assertEquals("Studio", prefs.getString("mac.name", null));
    }

    @Test
    public void job5_rememberedMacFoundWhileTheStartPageShowsOpensByItself() throws Exception {
        launch(null, null);
        bridge("connect", "http://127.0.0.2:8080/", "Studio");
        // The Mac page fails, so the start page comes back.
        fails("http://127.0.0.2:8080/");
        // Waiting 5000 ms gets past the hold after a failure, so finding the same Mac at the same
        // URL opens it again; reconnectHoldsTheFailedUrlFor5SecondsAndFollowsAMove shows it is
        // still held at 4000 ms.
        later(5000);
        mac("Studio", "127.0.0.2");
        assertEquals("http://127.0.0.2:8080/", page.getLastLoadedUrl());
    }

    @Test
    public void job6_failedMacPageBringsBackTheStartPageWithANotice() throws Exception {
        launch("http://127.0.0.2:8080/", "Studio");
        fails("http://127.0.0.2:8080/");
        assertEquals(START, page.getLastLoadedUrl());
        String notice = state().getString("notice");
        // With a name remembered, the notice names the Mac and ends with the promise to reconnect.
        assertTrue(notice, notice.startsWith("Can’t reach Studio.")
                && notice.endsWith("It connects again by itself when the computer is found."));
    }

    @Test
    public void job7_linksStayOpenInTheBrowserOrAreBlocked() {
        launch("http://127.0.0.2:8080/", "Studio");
        // A false return keeps the load in the WebView: here that is the open Mac's own host and
        // the start page.
        assertFalse(client().shouldOverrideUrlLoading(web, request("http://127.0.0.2:8080/mixer", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request(START, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link to any other web host is handed to an ACTION_VIEW intent with the same URL.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://example.com/help", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());

        // A mailto link is consumed and no activity is started.
        assertTrue(client().shouldOverrideUrlLoading(web, request("mailto:someone@example.com", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void job8_chooseMacShowsTheStartPageAndStopsConnectingByItself() throws Exception {
        launch("http://127.0.0.2:8080/", "Studio");
        // chooseMac loads the start page, and loaded() reports it finished; after that, finding
        // the remembered Mac only adds it to the list.
        bridge("chooseMac");
        assertEquals(START, page.getLastLoadedUrl());
        loaded();
        mac("Studio", "127.0.0.2");
        assertEquals(START, page.getLastLoadedUrl());
        assertEquals("Studio=http://127.0.0.2:8080/", macs());
    }

    @Test
    public void job9_setFullScreenStoresItAndTellsThePage() throws Exception {
        launch(null, null);
        // Full screen is on when nothing is stored.
        assertEquals(true, bridge("isFullScreen"));
        bridge("setFullScreen", false);
        assertEquals(false, bridge("isFullScreen"));
        // The default passed to getBoolean is true, so this passes only if false was really
        // stored.
        assertFalse(prefs.getBoolean("fullScreen", true));
        // The page hears the change through a window event, which is the last script evaluated.
        assertEquals("window.dispatchEvent(new CustomEvent('wingcontrol-fullscreen', { detail: false }))",
                page.getLastEvaluatedJavascript());
    }

    @Test
    public void job10_rescanEmptiesTheListAndBrowsesAgain() throws Exception {
        launch(null, null);
        mac("A", "127.0.0.2");
        NsdManager.DiscoveryListener before = discovery();
        // The new discovery listener turns up without idling the looper, so the test polls in real
        // time, for at most 10 seconds, until a listener other than the one from before is
        // registered.
        bridge("rescan");
        long until = System.currentTimeMillis() + 10000;
        List<NsdManager.DiscoveryListener> now = List.of(before);
        while ((now.isEmpty() || now.get(0) == before) && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            now = discoveries();
        }
        // Idling lets the emptied state reach the page.
        idle();
        assertEquals("", macs());
        mac("A", "127.0.0.2");
        assertEquals("A=http://127.0.0.2:8080/", macs());
    }

    @Test
    public void job11_backWithNoHistoryMovesTheTaskToTheBack() {
        launch(null, null);
        // With no history to go back to, back moves the task to the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // ---- the rules they rest on ----

    @Test
    public void finderRetriesAFailedResolveAfter1_2And3SecondsThenGivesUp() throws Exception {
        launch(null, null);
        NsdServiceInfo a = found("A");
        NsdServiceInfo b = found("B");
        // After failure n the next resolve starts exactly n seconds later: at n*1000-1 ms there
        // are still n listeners, and one millisecond later there are n+1. For example, after the
        // second failure the third resolve comes at 2000 ms.
        for (int tries = 1; tries <= 3; tries++) {
            lastResolve(a).onResolveFailed(a, NsdManager.FAILURE_INTERNAL_ERROR);
            // After the first failure B is resolved while A waits, so a waiting retry does not
            // hold up the next service.
            if (tries == 1) resolved(b, "127.0.0.3"); // the next one goes on meanwhile
            later(tries * 1000L - 1);
            assertEquals(tries, resolves(a).size());
            later(1);
            assertEquals(tries + 1, resolves(a).size());
        }
        // After the fourth failure no attempt follows even a minute later, so A gets four resolves
        // in all and is never listed.
        lastResolve(a).onResolveFailed(a, NsdManager.FAILURE_INTERNAL_ERROR);
        later(60000);
        assertEquals(4, resolves(a).size());
        assertEquals("B=http://127.0.0.3:8080/", macs());
    }

    @Test
    public void finderSkipsAServiceWithOnlyIpv6Addresses() throws Exception {
        launch(null, null);
        // A service whose only address is ::1 is left out, and B is still listed.
        mac("A", "::1");
        mac("B", "127.0.0.3");
        assertEquals("B=http://127.0.0.3:8080/", macs());
    }

    @Test
    public void connectIgnoresAllButHttpUrlsWithAHostAndCallsWhileAMacIsOpen() throws Exception {
        launch(null, null);
        // An https URL and an http URL with no host are both ignored: nothing is loaded or
        // remembered.
        bridge("connect", "https://127.0.0.2:8080/", "Studio");
        bridge("connect", "http:///mixer", "Studio");
        assertEquals(START, page.getLastLoadedUrl());
        assertNull(prefs.getString("mac.url", null));

        // An empty name is stored as no name at all.
        bridge("connect", "http://127.0.0.2:8080/", "");
        assertEquals("http://127.0.0.2:8080/", prefs.getString("mac.url", null));
        assertFalse("an empty name is none", prefs.contains("mac.name"));

        // Once a Mac page is open, further connect calls change neither the page nor the stored
        // URL.
        bridge("connect", "http://127.0.0.3:8080/", "Other");
        assertEquals("http://127.0.0.2:8080/", page.getLastLoadedUrl());
        assertEquals("http://127.0.0.2:8080/", prefs.getString("mac.url", null));
    }

    @Test
    public void reconnectHoldsTheFailedUrlFor5SecondsAndFollowsAMove() throws Exception {
        launch("http://127.0.0.2:8080/", "Studio");
        fails("http://127.0.0.2:8080/");
        // The failure comes at 0 ms, so at 4000 ms the same URL is still held.
        later(4000);
        NsdServiceInfo studio = found("Studio");
        resolved(studio, "127.0.0.2");
        assertEquals("held after the failure", START, page.getLastLoadedUrl());

        // Announcing the same service again starts a fresh resolve for it.
        discovery().onServiceFound(studio);
        resolved(studio, "127.0.0.3");
        // Only the failed URL is held, so a different address opens at once.
        assertEquals("another address is not held", "http://127.0.0.3:8080/", page.getLastLoadedUrl());

        discovery().onServiceFound(studio);
        resolved(studio, "127.0.0.4");
        // With a page open, a new address for the remembered name opens it and replaces the stored
        // URL.
        assertEquals("moved while open", "http://127.0.0.4:8080/", page.getLastLoadedUrl());
        assertEquals("http://127.0.0.4:8080/", prefs.getString("mac.url", null));
    }

    @Test
    public void failedSubresourceChangesNothingAndANamelessNoticeNamesTheAddress() throws Exception {
        launch("http://127.0.0.2:8080/", null);
        // A failed subresource is not a main-frame error and leaves the Mac page in place.
        client().onReceivedError(web, request("http://127.0.0.2:8080/logo.png", false), null);
        assertEquals("http://127.0.0.2:8080/", page.getLastLoadedUrl());

        fails("http://127.0.0.2:8080/");
        String notice = state().getString("notice");
        // With no name remembered, the notice gives host:port and leaves out the promise to
        // reconnect.
        assertTrue(notice, notice.startsWith("Can’t reach 127.0.0.2:8080."));
        assertFalse(notice, notice.contains("connects again by itself"));
    }
}
