/*
 * Checks that a spinner module and two spinnerParallax modules load their pages from app storage,
 * with their images copied beside them, and that the wheel's text panel follows the page's bridge
 * calls. The spinner part drives the "Android" JavaScript interface in order: loaded shows the
 * WebView, rotation hides the texts, and indexChanged shows the texts of that index. The parallax
 * parts check which config key supplies the car image and the car call built from its duration and
 * angle.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SpinningWheelTest extends AppTest {

    /**
     * Two wheel entries shared by all three modules: index 0 gives Front and Grille, index 1 gives
     * Side and Doors, so each text check shows which index is on screen.
     */
    private static final String PARAMETERS = "\"parameters\":[{\"title\":\"Front\",\"text\":\"Grille\"},{\"title\":\"Side\",\"text\":\"Doors\"}]";

    /**
     * Reads the current text of a TextView under root; the cast throws ClassCastException if the
     * id names another kind of view.
     */
    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads a file the app copied into its files directory, so its bytes can be compared with what
     * the server held.
     */
    private static byte[] copied(String name) throws Exception {
        return Files.readAllBytes(Paths.get(app().getFilesDir() + "/" + name));
    }

    /** Calls the page's bridge from a thread of its own, as the WebView does. */
    private static void page(Runnable call) throws Exception {
        // join makes each bridge call finish before the test's next waitFor starts, so the steps
        // keep their order.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void wheelPageShowsTheTextsOfTheIndexItReports() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            // Each image is an 8 by 8 PNG of its own colour, so the byte comparisons tell which
            // source file was copied to each target name.
            byte[] wheel = ContentServer.png(8, 8, Color.RED);
            byte[] car = ContentServer.png(8, 8, Color.GREEN);
            byte[] middle = ContentServer.png(8, 8, Color.BLUE);
            files.put("wheel.jpg", wheel);
            files.put("car.png", car);
            files.put("middle.png", middle);
            byte[] genericCar = ContentServer.png(8, 8, Color.YELLOW);
            files.put("car2.png", genericCar);
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":10,\"type\":\"spinner\",\"title\":\"Wheel\",\"image\":\"wheel.jpg\"," + PARAMETERS + "},"
                    + "{\"id\":11,\"type\":\"spinnerParallax\",\"title\":\"Parallax\",\"image\":\"wheel.jpg\",\"car_image-android\":\"car.png\",\"middle_image\":\"middle.png\","
                    + "\"parallax_middle_duration\":1,\"parallax_background_duration\":2,\"parallax_car_duration\":3,"
                    + "\"parallax_middle_angle_movement\":4,\"parallax_background_angle_movement\":5,\"parallax_car_angle_movement\":6," + PARAMETERS + "},"
                    + "{\"id\":12,\"type\":\"spinnerParallax\",\"title\":\"Parallax\",\"image\":\"wheel.jpg\",\"car_image\":\"car2.png\",\"middle_image\":\"middle.png\"," + PARAMETERS + "}]}", files);
            MainActivity main = startMain();

            View root = open(main, 10, SpinningWheelFragment.class).getView();
            ShadowWebView webView = shadowOf((WebView) root.findViewById(R.id.webView));
            assertEquals("file:///" + app().getFilesDir() + "/spinningView/spinningWheelView.html", webView.getLastLoadedUrl());
            assertArrayEquals(wheel, copied("spinningView/image_wheel.jpg"));
            View texts = root.findViewById(R.id.containerTexts);
            // The texts of index 0 appear before any bridge call is made.
            waitFor(() -> texts.getVisibility() == View.VISIBLE);
            assertEquals("Front", shown(root, R.id.txtTitle));
            assertEquals("Grille", shown(root, R.id.txtText));

            SpinningWheelFragment.JavascriptCallback bridge = (SpinningWheelFragment.JavascriptCallback) webView.getJavascriptInterface("Android");
            page(bridge::loaded);
            waitFor(() -> root.findViewById(R.id.webView).getVisibility() == View.VISIBLE);
            page(bridge::rotation);
            waitFor(() -> texts.getVisibility() == View.GONE);
            // Index 1 selects the second entry, so the panel now reads Side and Doors.
            page(() -> bridge.indexChanged(1));
            waitFor(() -> texts.getVisibility() == View.VISIBLE);
            assertEquals("Side", shown(root, R.id.txtTitle));
            assertEquals("Doors", shown(root, R.id.txtText));

            View parallax = open(main, 11, SpinningWheelFragment.class).getView();
            ShadowWebView parallaxView = shadowOf((WebView) parallax.findViewById(R.id.webView));
            assertEquals("file:///" + app().getFilesDir() + "/parallaxView/parallaxView.html", parallaxView.getLastLoadedUrl());
            assertArrayEquals(wheel, copied("parallaxView/image_wheel.jpg"));
            assertArrayEquals(car, copied("parallaxView/image_car.png"));
            assertArrayEquals(middle, copied("parallaxView/image_middle.png"));
            waitFor(() -> parallax.findViewById(R.id.containerTexts).getVisibility() == View.VISIBLE);
            // Module 11 sets parallax_car_duration 3 and parallax_car_angle_movement 6, and the
            // last URL loaded is the car call with both as doubles, 3.0 and 6.0; the middle and
            // background values do not appear in it.
            assertEquals("javascript:setDurationAndAngleForCar(3.0,6.0)", parallaxView.getLastLoadedUrl());
            assertEquals("Front", shown(parallax, R.id.txtTitle));

            // Module 12 names its car under car_image, not car_image-android, and its yellow image
            // then replaces the green one at parallaxView/image_car.png.
            open(main, 12, SpinningWheelFragment.class);
            assertArrayEquals(genericCar, copied("parallaxView/image_car.png"));
        }
    }
}
