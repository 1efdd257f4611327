/*
 * Reads start.html from the activity's assets and checks it by plain text search: it must define
 * wcUpdate, listen for the full-screen event and take the bridge from window.WingControlAndroid.
 * It then collects every app.name( call in the page and checks that the set matches exactly and
 * that each name is exposed on the registered bridge with @JavascriptInterface.
 */
package uk.co.lorsalio.wingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start page ships in the built assets and calls the bridge by the names the app gives it. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    @Test
    public void startPageDefinesWcUpdateAndCallsTheBridgeByItsNames() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page;
        try (InputStream in = activity.getAssets().open("start.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("window.wcUpdate = function (state)"));
        assertTrue(page.contains("addEventListener('wingcontrol-fullscreen'"));
        assertTrue(page.contains("var app = window.WingControlAndroid;"));

        Set<String> called = new TreeSet<>();
        // Only calls written as app.name( are seen; calls through another variable or in bracket
        // form are not. The TreeSet drops repeats.
        Matcher m = Pattern.compile("app\\.(\\w+)\\(").matcher(page);
        while (m.find()) called.add(m.group(1));
        // The set must match exactly, so any call added to or removed from the page has to be
        // reflected here.
        assertEquals(Set.of("connect", "isFullScreen", "rescan", "setFullScreen"), called);

        Object bridge = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getJavascriptInterface("WingControlAndroid");
        for (String name : called) {
            boolean exposed = false;
            for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
                // Any public method with that name that carries the annotation counts; without the
                // annotation the WebView does not expose the method to scripts.
                exposed |= method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class);
            }
            assertTrue(name, exposed);
        }
    }
}
