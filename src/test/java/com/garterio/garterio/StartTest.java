/*
 * Follows a first launch from the launcher intent: the splash stops on its retry button until the
 * server offers cultures.json, then starts UpdateActivity, whose success button starts
 * MainActivity with the AR view and drawer set up for the US culture. A second launch with static
 * state cleared goes straight from the splash to MainActivity, using the covers stored by the
 * first run.
 */
package com.garterio.garterio;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garterio.garterio.model.Culture;
import com.wikitude.architect.ArchitectView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void launcherDownloadsTheCultureAndOpensTheScanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ContentServer server = new ContentServer()) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            waitFor(() -> splash.findViewById(R.id.btnRetry).isShown());
            // The location is stored as "US" before any culture list is offered.
            assertEquals("US", PreferenceManager.getDefaultSharedPreferences(app).getString("location", null));

            // The list holds one US culture with cover 1, and US.wtc is served beside it.
            server.put("cultures.json", "{\"cultures\":[" + ContentServer.culture("US", "1", ContentServer.cover(1, "Brochure", null)) + "]}")
                    .put("US.wtc", "wtc");
            splash.findViewById(R.id.btnRetry).performClick();
            // One-slot array so the waitFor lambda can store the started intent; a plain local
            // would have to be effectively final.
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(UpdateActivity.class.getName(), next[0].getComponent().getClassName());

            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next[0]).setup().get();
            waitFor(() -> update.findViewById(R.id.successContainer).isShown());
            assertEquals("US", Culture.getCurrentCulture().culture);

            update.findViewById(R.id.successContainer).performClick();
            // The click starts MainActivity directly, so the intent is read without waiting.
            next[0] = shadowOf(app).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            waitFor(() -> main.findViewById(R.id.architectView) != null);

            ArchitectView architectView = main.findViewById(R.id.architectView);
            // The AR page name carries the ar_module_version resource string.
            assertTrue(architectView.getUrl().endsWith("/index_" + app.getString(R.string.ar_module_version) + ".html"));
            // The first JavaScript call carries cover 1 as a target; the quotes around cover1
            // appear backslash-escaped in the call text.
            assertTrue(architectView.getJavascriptCalls().get(0).contains("\"targets\":[{\"id\":1,\"target\":[\\\"cover1\\\"]}]"));
            RecyclerView menu = main.findViewById(R.id.drawerList);
            // All nine items but change_language (the location is US) and switch_advert (a brochure culture).
            assertEquals(7, menu.getAdapter().getItemCount());
            assertEquals("Brochure scanner", ((TextView) menu.getChildAt(0).findViewById(R.id.txtItemTitle)).getText().toString());

            // Started again with its culture current, the app goes straight to the scanner with the stored covers.
            clearStaticState();
            // No intent is given this time, unlike the first launch.
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
            MainActivity again = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            waitFor(() -> again.findViewById(R.id.architectView) != null);
            assertTrue(((ArchitectView) again.findViewById(R.id.architectView)).getJavascriptCalls().get(0).contains("{\"id\":1,"));
        }
    }
}
