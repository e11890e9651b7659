/*
 * Drives the car configurator against five modules that ContentServer serves. It checks which
 * picture each colour and wheel combination shows, how the option bars fill, the disclaimer
 * dialog, sharing, and the hotspots that open another module. Every picture is a solid-colour PNG
 * whose colour encodes its PICTURES index, so picture() can tell what is shown by reading a single
 * pixel. Each test installs the content, opens a module by id and waits on the main looper for the
 * first picture. It then clicks through the bars with choose(), which idles the looper before
 * asserting.
 */
package com.garterio.garterio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarConfiguratorTest extends AppTest {

    /**
     * Only these colour and wheel pairs have pictures: red lacks w4, blue has only w3 and w4,
     * silver only w1 and w2, and green has none, which is what the fallback test walks through.
     */
    private static final String[] PICTURES = {"red_w1", "red_w2", "red_w3", "blue_w3", "blue_w4", "silver_w1", "silver_w2"};

    /**
     * Builds one configurator module of the given type. For id 13 the base URL is car/none, under
     * which install stores no files, so that module has no pictures. Colour has position 1 and
     * Wheels position 2, the reverse of their JSON order. Only the first hotspot matches a picture
     * that exists (red_w2).
     */
    private static String configurator(int id, String type) {
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"title\":\"Car\",\"base_url\":\"car/" + (id == 13 ? "none" : "base") + "\",\"image_extension\":\".png\","
                + "\"animDuration\":1000,\"hotspots\":[{\"x\":20,\"y\":15,\"target\":20,\"matches\":[\"red_w2\"]},{\"x\":5,\"y\":5,\"target\":20,\"matches\":[\"blue_w2\"]}],\"parameters\":["
                + "{\"name\":\"Wheels\",\"default_key\":\"w2\",\"position\":2,\"options\":["
                + "{\"name\":\"W1\",\"key\":\"w1\"},{\"name\":\"W2\",\"key\":\"w2\"},{\"name\":\"W3\",\"key\":\"w3\"},{\"name\":\"W4\",\"key\":\"w4\"}]},"
                + "{\"name\":\"Colour\",\"default_key\":\"red\",\"position\":1,\"options\":["
                + "{\"name\":\"Red\",\"key\":\"red\"},{\"name\":\"Blue\",\"key\":\"blue\"},{\"name\":\"Silver\",\"key\":\"silver\"},{\"name\":\"Green\",\"key\":\"green\"}]}]}";
    }

    /** Each picture's colour is its index in PICTURES. */
    private static MainActivity install(ContentServer server) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        for (int i = 0; i < PICTURES.length; i++) {
            // The colour's low byte is the index i with full alpha, so picture() can read it back
            // from pixel (0,0); for example blue_w3, at index 3, is drawn as 0xFF000003.
            files.put("car/base_" + PICTURES[i] + ".png", ContentServer.png(40, 30, 0xFF000000 | i));
        }
        files.put("detail.png", ContentServer.png(4, 4, 0xFFFFFFFF));
        // Modules 10 to 13 share one configuration and differ only in type or base URL; module 20
        // is the image module that the hotspots open.
        installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                + configurator(10, "configurator") + "," + configurator(11, "configuratorZoom") + "," + configurator(12, "configuratorNoSpots") + "," + configurator(13, "configurator") + ","
                + "{\"id\":20,\"type\":\"image\",\"title\":\"Detail\",\"images\":[{\"url\":\"detail.png\"}]}]}", files);
        return startMain();
    }

    private static String picture(View root) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) root.findViewById(R.id.imgPicture)).getDrawable();
        // Returns null while no picture is shown; otherwise it maps the pixel's low byte back to
        // its name in PICTURES.
        return drawable == null ? null : PICTURES[drawable.getBitmap().getPixel(0, 0) & 0xFF];
    }

    private static View button(View root, int bar, int index) {
        // Each child of a bar is a wrapper whose first child is the clickable option view.
        return ((ViewGroup) ((ViewGroup) root.findViewById(bar)).getChildAt(index)).getChildAt(0);
    }

    private static List<String> texts(View root, int bar) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) root.findViewById(bar)).getChildCount(); i++) {
            texts.add(((TextView) button(root, bar, i)).getText().toString());
        }
        return texts;
    }

    private static void choose(View root, int bar, int index, String expectedPicture) throws Exception {
        button(root, bar, index).performClick();
        // Advances the main looper clock by 300 ms so the picture change that the click triggered
        // has run before the picture is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(expectedPicture, picture(root));
    }

    @Test
    public void showsTheChosenCombinationWithHotspotDisclaimerAndShare() throws Exception {
        try (ContentServer server = new ContentServer()) {
            MainActivity main = install(server);
            // Module 10 is a plain configurator; its defaults red and w2 give red_w2.
            View root = open(main, 10, CarConfiguratorFragment.class).getView();
            waitFor(() -> "red_w2".equals(picture(root)));
            // The top bar is expected in position order, Colour before Wheels, and the bottom bar
            // lists all four colour options.
            assertEquals(Arrays.asList("Colour", "Wheels"), texts(root, R.id.topScrollView));
            assertEquals(Arrays.asList("Red", "Blue", "Silver", "Green"), texts(root, R.id.bottomScrollView));
            assertEquals(View.VISIBLE, root.findViewById(R.id.containerHintCenter).getVisibility());

            root.findViewById(R.id.btnDisclaimer).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.btnClose).performClick();
            assertFalse(dialog.isShowing());

            root.findViewById(R.id.btnShare).performClick();
            Intent chooser = nextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The share text joins the chosen option names in top-bar order.
            assertEquals("Red | W2", share.getStringExtra(Intent.EXTRA_TEXT));
            assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

            ViewGroup spots = root.findViewById(R.id.hotspotsView);
            // Only the red_w2 hotspot matches the shown picture, and its tag is its target module
            // id.
            waitFor(() -> spots.getChildCount() == 1);
            assertEquals(20, spots.getChildAt(0).getTag());
            spots.getChildAt(0).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);

            // Module 13 has no pictures, yet sharing still sends the text of its defaults.
            View noPicture = open(main, 13, CarConfiguratorFragment.class).getView();
            noPicture.findViewById(R.id.btnShare).performClick();
            Intent textOnly = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Red | W2", textOnly.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void zoomOpensTheHotspotAfterItsZoomAndNoSpotsShowsNone() throws Exception {
        try (ContentServer server = new ContentServer()) {
            MainActivity main = install(server);
            // Module 11 zooms into the hotspot before it opens the hotspot's target.
            CarConfiguratorFragment zoom = open(main, 11, CarConfiguratorFragment.class);
            ViewGroup spots = zoom.getView().findViewById(R.id.hotspotsView);
            waitFor(() -> spots.getChildCount() == 1);
            spots.getChildAt(0).performClick();
            // After the click the spots are hidden and a 1200 ms scale animation starts on the
            // picture.
            assertEquals(View.GONE, spots.getVisibility());
            assertTrue(zoom.getView().findViewById(R.id.imgPicture).getAnimation() instanceof ScaleAnimation);
            assertEquals(1200, zoom.getView().findViewById(R.id.imgPicture).getAnimation().getDuration());
            // Runs any pending transaction, so the check below shows that the click itself did not
            // replace the configurator.
            main.getSupportFragmentManager().executePendingTransactions();
            assertSame(zoom, main.getSupportFragmentManager().findFragmentById(R.id.container));
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);

            // Module 12 shows no spots even after a second of idling, and its centre hint stays
            // hidden.
            View noSpots = open(main, 12, CarConfiguratorFragment.class).getView();
            waitFor(() -> "red_w2".equals(picture(noSpots)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(0, ((ViewGroup) noSpots.findViewById(R.id.hotspotsView)).getChildCount());
            assertEquals(View.GONE, noSpots.findViewById(R.id.containerHintCenter).getVisibility());
        }
    }

    @Test
    public void anOptionWithoutPictureFallsBackToDefaultsOrTheFirstOptionWithOne() throws Exception {
        try (ContentServer server = new ContentServer()) {
            MainActivity main = install(server);
            View root = open(main, 10, CarConfiguratorFragment.class).getView();
            waitFor(() -> "red_w2".equals(picture(root)));

            // Switching to Wheels keeps red_w2 and lists only W1 to W3, the wheels red has
            // pictures for, with W2 selected.
            choose(root, R.id.topScrollView, 1, "red_w2");
            assertEquals(Arrays.asList("W1", "W2", "W3"), texts(root, R.id.bottomScrollView));
            assertTrue(button(root, R.id.bottomScrollView, 1).isSelected());
            assertFalse(button(root, R.id.bottomScrollView, 0).isSelected());

            choose(root, R.id.topScrollView, 0, "red_w2");
            // Blue has no w2 picture, so the first blue wheel that has one, w3, is chosen; no
            // hotspot matches blue_w3.
            choose(root, R.id.bottomScrollView, 1, "blue_w3");
            assertEquals(0, ((ViewGroup) root.findViewById(R.id.hotspotsView)).getChildCount());
            choose(root, R.id.topScrollView, 1, "blue_w3");
            // With blue, only W3 and W4 are offered.
            assertEquals(Arrays.asList("W3", "W4"), texts(root, R.id.bottomScrollView));

            choose(root, R.id.topScrollView, 0, "blue_w3");
            // Silver has no w3, so the default wheel w2 is shown rather than w1, the first option
            // with a picture.
            choose(root, R.id.bottomScrollView, 2, "silver_w2");
            // Green has no pictures at all, so choosing it leaves silver_w2 showing.
            choose(root, R.id.bottomScrollView, 3, "silver_w2");
        }
    }
}
