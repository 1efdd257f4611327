/*
 * Builds MainActivity from the intent the package manager derives from the manifest's launcher
 * entry, with no Mac in preferences, and checks the window it sets up: title, no action bar,
 * background colour and keep-screen-on. It then checks that the start page is loaded and, once it
 * is reported finished, receives a wcUpdate call with the app's state.
 */
package uk.co.lorsalio.wingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does, from the manifest's launcher entry, with no Mac remembered. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheStartPageAndHandsItItsState() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs the full start-up sequence through resume, so the window and the first load
        // are in place when get returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("WING Control", activity.getTitle().toString());
        assertNull(activity.getActionBar());
        // The cast requires the decor background to be a plain colour drawable, and it must be
        // this fully opaque colour.
        assertEquals(0xFF121212, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/start.html", shadow.getLastLoadedUrl());
        // The shadow never finishes a load by itself, so finishing it here is what makes the
        // activity send its state.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        String js = shadow.getLastEvaluatedJavascript();
        // The state is passed as a JSON object literal and must carry the version field with the
        // expected value.
        assertTrue(js, js.startsWith("window.wcUpdate && window.wcUpdate({") && js.contains("\"version\":\"0.43.1\""));
    }
}
