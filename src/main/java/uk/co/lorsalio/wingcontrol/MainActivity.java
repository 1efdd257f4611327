/*
 * Hosts one full-screen WebView that shows either a chosen Mac's page or the bundled start page.
 * At launch it reopens the last remembered URL. While the activity is resumed, MacFinder browses
 * the network, and its updates are posted to the main thread into onMacs. onMacs refreshes the
 * start page through pushState and reconnects by remembered name when allowed. Client keeps
 * navigation inside the open Mac's origin and turns a failed main page into the start page with a
 * notice and a short reconnect hold. Bridge gives page scripts a few calls, which post their work
 * to the main thread. currentOrigin, autoConnect, notice and the failure fields are only changed
 * there.
 */
package uk.co.lorsalio.wingcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WING Control for Android: one WebView, shown full screen, showing the chosen Mac's page, or
 * the start page from the app's assets while none is open.
 */
public class MainActivity extends Activity {

    /**
     * The Mac keys hold the last connected Mac, written by remember. The full-screen flag defaults
     * to true wherever it is read.
     */
    private static final String PREFS = "wing-control";
    private static final String KEY_NAME = "mac.name";
    private static final String KEY_URL = "mac.url";
    private static final String KEY_FULL_SCREEN = "fullScreen";
    /** How long a Mac whose page just failed is not reconnected to by itself. */
    private static final long RETRY_MS = 5000L;
    /**
     * A prefix match against this URL in onPageFinished decides when the start page gets its
     * state.
     */
    private static final String START = "file:///android_asset/start.html";

    private WebView web;
    private SharedPreferences prefs;
    private MacFinder finder;

    /**
     * Finder updates and JavascriptInterface calls arrive off the main thread, so they post here
     * before touching the WebView or activity state.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** While true, arriving Macs connect themselves without anybody asking. */
    private boolean autoConnect = true;
    /** Origin of the open Mac page, or null while the start page shows. */
    private String currentOrigin;
    /** Shown on the start page after a failed connect attempt. */
    private String notice;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(0x12, 0x12, 0x12));
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true); // the page's remembered preferences
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Pins text scaling so the system font-size setting does not resize the page layout.
        s.setTextZoom(100);
        // Lets the Mac tell this app apart from a tablet in a browser.
        s.setUserAgentString(s.getUserAgentString() + " WingControlAndroid/" + BuildConfig.VERSION_NAME);

        // Exposed as window.WingControlAndroid to every page loaded in this WebView, both the
        // start page and Mac pages.
        web.addJavascriptInterface(new Bridge(), "WingControlAndroid");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new Client());
        finder = new MacFinder(this, macs -> ui.post(() -> onMacs(macs)));

        // The last URL is opened directly, without waiting for discovery. If that load fails,
        // onReceivedError falls back to the start page.
        String last = prefs.getString(KEY_URL, null);
        if (last != null) open(last);
        else showStart(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Browsing runs only between onResume and onPause. stop releases the multicast lock, and
        // it reports an empty list if Macs were shown.
        finder.start();
        immersive();
    }

    @Override
    protected void onPause() {
        finder.stop();
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // stop is idempotent, so a second call after onPause does nothing extra.
        finder.stop();
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the bar settings after focus returns, for example when a dialog or a swipe has
        // brought the bars back.
        if (hasFocus) immersive();
    }

    @Override
    public void onBackPressed() {
        // onPageFinished clears history on every load, so this is rarely true, and Back usually
        // backgrounds the task instead of finishing the activity.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    /** Open a Mac's page and note its origin. */
    private void open(String url) {
        // Set before loading, so the new page's own links already count as same-origin in
        // shouldOverrideUrlLoading.
        currentOrigin = origin(url);
        web.loadUrl(url);
    }

    private void showStart(String failure) {
        // A null origin marks the start page. onMacs, onReceivedError and connect all branch on
        // it.
        currentOrigin = null;
        notice = failure;
        web.loadUrl(START);
    }

    /** Remember the Mac's URL and name for the next start and for reconnecting. */
    private void remember(String url, String name) {
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_URL, url);
        if (name != null) {
            editor.putString(KEY_NAME, name);
        } else {
            // Dropping the name when none was given stops an older name from steering
            // auto-reconnect to a different Mac.
            editor.remove(KEY_NAME);
        }
        editor.apply();
    }

    /**
     * Refresh the start page's list, and reconnect to the remembered Mac when it shows up while
     * no page is open or at a different address than the open page's.
     */
    private void onMacs(List<MacFinder.Mac> macs) {
        // The list is refreshed only while the start page shows. An open Mac page is not told
        // about changes.
        if (currentOrigin == null) pushState();
        if (!autoConnect) return;
        String name = prefs.getString(KEY_NAME, null);
        if (name == null) return;
        for (MacFinder.Mac m : macs) {
            if (!m.name.equals(name)) continue;
            String to = origin(m.url);
            boolean moved = currentOrigin != null && !currentOrigin.equals(to);
            boolean idle = currentOrigin == null;
            // The hold blocks only the exact URL that failed. If a failure happens at 100000 ms,
            // an update at 103000 ms is 3000 ms later, below 5000, and is skipped. An update at
            // 106000 ms reconnects.
            boolean justFailed = m.url.equals(failedUrl)
                    && SystemClock.elapsedRealtime() - failedAt < RETRY_MS;
            if ((moved || idle) && !justFailed) {
                remember(m.url, m.name);
                open(m.url);
            }
            // found is keyed by name, so at most one entry can match.
            break;
        }
    }

    /** Hand the start page the Mac list, the notice, the last Mac and the version. */
    private void pushState() {
        try {
            JSONObject state = new JSONObject();
            JSONArray macs = new JSONArray();
            // Reads the finder's live set rather than the list passed to onMacs, so a push from
            // onPageFinished has data too.
            for (MacFinder.Mac m : finder.current()) {
                macs.put(new JSONObject().put("name", m.name).put("url", m.url));
            }
            state.put("macs", macs);
            // JSONObject.NULL makes the page see null instead of a missing key.
            state.put("notice", notice == null ? JSONObject.NULL : notice);
            state.put("lastName", prefs.getString(KEY_NAME, ""));
            state.put("lastUrl", prefs.getString(KEY_URL, ""));
            state.put("version", BuildConfig.VERSION_NAME);
            // The guard turns the call into a no-op until the page defines wcUpdate.
            // onPageFinished pushes again once it has loaded.
            web.evaluateJavascript("window.wcUpdate && window.wcUpdate(" + state + ")", null);
        } catch (JSONException ignore) {
            // Already-typed values; cannot happen.
        }
    }

    /** {@code scheme://host[:port]} of a URL, or empty when it has no scheme or host. */
    private static String origin(String url) {
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || u.getHost() == null) return "";
        int port = u.getPort();
        return u.getScheme() + "://" + u.getHost() + (port > 0 ? ":" + port : "");
    }

    /** Every navigation and every external launch leaves through exactly one of these. */
    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
            Uri u = r.getUrl();
            String target = u.toString();
            if (target.startsWith("file:///android_asset/")) return false; // the app's own assets

            // Pages of the open Mac stay here; other web links go to the browser, anything
            // else is blocked.
            if (currentOrigin != null && currentOrigin.equals(origin(target))) return false;
            String scheme = u.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // A missing browser app throws here, and that throw is swallowed. Schemes other
                // than http and https are blocked without any launch.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (RuntimeException ignore) { }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing on every finished page keeps Back from walking through earlier Macs or the
            // start page.
            view.clearHistory();
            if (url.startsWith(START)) pushState();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError error) {
            // Only a failed main page counts; a failed subresource does not mean the Mac is gone.
            if (!r.isForMainFrame() || currentOrigin == null) return;
            failedUrl = r.getUrl().toString();
            failedAt = SystemClock.elapsedRealtime();
            String name = prefs.getString(KEY_NAME, null);
            String target = name == null ? currentOrigin.replace("http://", "") : name;
            // The reconnect sentence is added only with a remembered name, because onMacs matches
            // on the name.
            showStart("Can’t reach " + target + ". Check that WING Control is open on that computer with tablets allowed, and that this tablet is on the same network."
                    + (name != null ? " It connects again by itself when the computer is found." : ""));
        }
    }

    /** What the page may ask of this app — and nothing else. */
    private final class Bridge {

        /** Connect to a Mac from the start page. */
        @JavascriptInterface
        public void connect(String url, String name) {
            ui.post(() -> {
                // Only the start page can connect. Calls while a Mac page is open are ignored.
                if (currentOrigin != null) return; // already connected
                Uri address = Uri.parse(url);
                // Only plain http URLs with a non-empty host are accepted. https and other schemes
                // are dropped silently.
                if (!"http".equals(address.getScheme()) || address.getHost() == null
                        || address.getHost().isEmpty()) return;
                autoConnect = true; // arrivals may connect by themselves again
                failedUrl = null; // no retry hold on a fresh pick
                // An empty name is stored as absent, which turns off name-based reconnect for this
                // Mac.
                remember(url, name == null || name.isEmpty() ? null : name);
                open(url);
            });
        }

        /**
         * “Choose other Mac”: back to the start page, without connecting by itself until a Mac
         * is picked there.
         */
        @JavascriptInterface
        public void chooseMac() {
            ui.post(() -> {
                // onMacs keeps refreshing the list but stops reconnecting until connect sets this
                // back to true.
                autoConnect = false;
                showStart(null);
            });
        }

        /** The full-screen preference the page’s checkbox mirrors. */
        @JavascriptInterface
        public boolean isFullScreen() {
            // Runs on the bridge thread and reads preferences directly. The default matches
            // immersive's.
            return prefs.getBoolean(KEY_FULL_SCREEN, true);
        }

        @JavascriptInterface
        public void setFullScreen(boolean on) {
            ui.post(() -> {
                // apply updates the in-memory preferences at once, so immersive already sees the
                // new value.
                prefs.edit().putBoolean(KEY_FULL_SCREEN, on).apply();
                immersive();
                // Tell the page the preference changed.
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('wingcontrol-fullscreen', { detail: " + on + " }))", null);
            });
        }

        /** The start page’s rescan button: restart discovery off the main thread. */
        @JavascriptInterface
        public void rescan() {
            // Each press starts a new thread. MacFinder's monitor serialises it with the NSD
            // callbacks, and results still reach the main thread through ui.post.
            new Thread(finder::restart).start();
        }
    }

    /** When {@link #failedUrl} failed, in {@link SystemClock#elapsedRealtime()} time. */
    private long failedAt;

    /** The main page that last failed to load. */
    private String failedUrl;

    /** Apply the full-screen preference to the system bars. */
    private void immersive() {
        // With full screen off, the bars are shown and content is laid out inside them again.
        if (!prefs.getBoolean(KEY_FULL_SCREEN, true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(true);
                WindowInsetsController c = getWindow().getInsetsController();
                if (c != null) c.show(WindowInsets.Type.systemBars());
            } else {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
            return;
        }
        // Content is laid out behind the bars and the bars are hidden. A swipe shows them only
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
