/*
 * Runs the AR scanner flow under Robolectric against a local ContentServer. A culture with two
 * covers is loaded, and then MainActivity is started. Each test feeds recognition events to the
 * ArchitectView through invokeUrl and reads what the scanner sent back through getJavascriptCalls.
 * A recognised cover makes MainActivity start UpdateActivity for a result. startUpdate checks that
 * intent and builds the activity from it. finishUpdate clicks success and replays the result into
 * MainActivity, after which a recognised module page opens its gallery.
 */
package com.garterio.garterio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wikitude.architect.ArchitectView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExperienceScannerTest extends AppTest {

    /**
     * Format string with two %d slots: the module id and the number in its target name. For
     * example, String.format(CONFIG, 10, 10) gives module 10 with the single target "page10" and
     * one image, one.png.
     */
    private static final String CONFIG = "{\"wtc\":\"c.wtc\",\"modules\":[{\"id\":%d,\"type\":\"image\",\"title\":\"Page\","
            + "\"targets\":[\"page%d\"],\"images\":[{\"url\":\"one.png\"}]}]}";

    @Test
    public void recognisedCoverDownloadsItsModulesAndTheirPagesOpenThem() throws Exception {
        // try-with-resources closes the server at the end of each test, so nothing it serves is
        // reachable from the next test.
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("one.png", ContentServer.png(40, 30, Color.RED));
            files.put("config.json", String.format(CONFIG, 10, 10).getBytes());
            // The zip for cover 1 bundles config.json and one.png, so recognising cover 1 below
            // has a package to download.
            server.put("default.wtc", "wtc").files.put("cover1.zip", ContentServer.zip(files));
            // Culture "default" at version "1" lists cover 1 "Brochure" with null as its third
            // argument and cover 2 "Advert" with 20. The update reports through a callback, and
            // waitForCallback blocks until it fires, so MainActivity starts with the culture in
            // place.
            Culture.update((JsonObject) new JsonParser().parse(ContentServer.culture("default", "1",
                    ContentServer.cover(1, "Brochure", null), ContentServer.cover(2, "Advert", 20))), (d, t) -> { }, ContentServer.callback());
            ContentServer.waitForCallback();
            MainActivity main = startMain();

            TextView hint = main.findViewById(R.id.txtHintText);
            assertTrue(hint.isShown() && hint.getText().toString().equals(app().getString(R.string.scan_brochure)));
            // Hint timing on the main looper: shown at start, hidden after 5 seconds, and shown
            // again once 15 more seconds have passed (20 in total).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(hint.isShown());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(hint.isShown());

            ArchitectView ar = main.findViewById(R.id.architectView);
            // The AR page is a versioned index file under the app's files directory; the next line
            // checks that it was really written to disk.
            assertEquals("file://" + app().getFilesDir() + "/index_" + app().getString(R.string.ar_module_version) + ".html", ar.getUrl());
            assertTrue(new File(ar.getUrl().substring("file://".length())).exists());
            // The first JavaScript call registers the covers. Each id is paired with a target
            // array such as cover1. The escaped quotes show that the JSON travels as a string
            // inside create('...').
            String covers = ar.getJavascriptCalls().get(0);
            assertTrue(covers, covers.startsWith("create('") && covers.contains("\"type\":\"cover\"")
                    && covers.contains("{\"id\":1,\"target\":[\\\"cover1\\\"]}") && covers.contains("{\"id\":2,\"target\":[\\\"cover2\\\"]}"));

            // Reports cover 1 as recognised. It is not stored yet, so the started UpdateActivity
            // must carry coverExists false.
            ar.invokeUrl("architectsdk://eventFromARWorld?id=1&type=cover");
            UpdateActivity update = startUpdate(main, false);
            assertEquals("Brochure " + app().getString(R.string.brochure_detected), ((TextView) update.findViewById(R.id.txtTitle)).getText().toString());
            // The success container appears only once the download has finished; the gauge then
            // fades to alpha 0.
            waitFor(() -> update.findViewById(R.id.successContainer).isShown());
            assertEquals(0f, endAlpha(update.findViewById(R.id.imgGauge)), 0f);

            // After the result comes back, the last JavaScript call must register module 10 with
            // its page target instead of the covers.
            finishUpdate(main, update);
            List<String> calls = ar.getJavascriptCalls();
            String modules = calls.get(calls.size() - 1);
            assertTrue(modules, modules.startsWith("create('") && modules.contains("\"type\":\"module\"")
                    && modules.contains("{\"id\":10,\"target\":[\\\"page10\\\"]}"));

            // Recognising page 10 opens the image module. The red pixel proves the picture came
            // from the downloaded one.png.
            ar.invokeUrl("architectsdk://eventFromARWorld?id=10&type=module");
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);
            assertEquals(Color.RED, picture(main).getPixel(1, 1));
        }
    }

    @Test
    public void storedAtlCoverSkipsTheDownloadAndOpensItsAtlModule() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("one.png", ContentServer.png(40, 30, Color.BLUE));
            // installCover downloads cover 2 up front. Clearing the server's files afterwards
            // means any second download attempt would fail.
            installCover(server, ContentServer.cover(2, "Advert", 20), String.format(CONFIG, 20, 20), files);
            server.files.clear();
            // Clears the selected cover so the scan below goes through the full recognition path
            // again.
            Cover.coverSelected = null;
            MainActivity main = startMain();

            ((ArchitectView) main.findViewById(R.id.architectView)).invokeUrl("architectsdk://eventFromARWorld?id=2&type=cover");
            // Cover 2 is already stored, so UpdateActivity must be told coverExists true.
            UpdateActivity update = startUpdate(main, true);
            // No download wait: success shows at once, labelled with the advert launch text.
            assertTrue(update.findViewById(R.id.successContainer).isShown());
            assertEquals(app().getString(R.string.atl_launch_button), ((TextView) update.findViewById(R.id.successContainer)).getText().toString());
            assertEquals(0f, endAlpha(update.findViewById(R.id.imgGauge)), 0f);

            finishUpdate(main, update);
            // For this stored cover, the scanner opens its module straight after the result, with
            // no page-target step; the blue pixel is the stored image.
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);
            assertEquals(Color.BLUE, picture(main).getPixel(1, 1));
        }
    }

    /**
     * Peeks, rather than takes, the started intent, so finishUpdate can later consume the same
     * start. The getBooleanExtra default is the opposite of the expected value, so a missing extra
     * fails the assertion instead of passing by default.
     */
    private static UpdateActivity startUpdate(MainActivity main, boolean coverExists) {
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(coverExists, intent.getBooleanExtra("coverExists", !coverExists));
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    /** Taps the success button and hands UpdateActivity's result back to the scanner. */
    private static void finishUpdate(MainActivity main, UpdateActivity update) {
        update.findViewById(R.id.successContainer).performClick();
        assertTrue(update.isFinishing());
        // Consumes the pending start-for-result, so the request intent can be paired with
        // UpdateActivity's result code and data in receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
    }

    /** The alpha that the view's running animation ends on. */
    private static float endAlpha(View view) {
        Animation animation = view.getAnimation();
        Transformation transformation = new Transformation();
        // Pinning the start at 0 and sampling at the animation's duration yields its last frame
        // without advancing any clock. The helper throws if the view has no animation set.
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), transformation);
        return transformation.getAlpha();
    }

    /**
     * Reads the shown bitmap from the gallery fragment's imgPicture. The casts hold only for the
     * single-picture layout, where that ImageView shows a BitmapDrawable.
     */
    private static android.graphics.Bitmap picture(MainActivity main) {
        View gallery = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.imgPicture)).getDrawable()).getBitmap();
    }
}
