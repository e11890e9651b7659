/*
 * Tests PanoramicViewFragment with module 20. Each of its three parameters has its own image and
 * hazard list. Horizontal drags on imgsContainer show one image at a time. hotspotsView is rebuilt
 * with a button for each hazard of the shown image. Clicking a hazard opens its target text
 * module, and back restores the same panoramic with its hotspots.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PanoramicViewTest extends AppTest {

    @Test
    public void swipesThroughTheImagesAndHazardsOpenTheirModule() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("land.png", ContentServer.png(60, 30, Color.GRAY));
            files.put("p0.png", ContentServer.png(60, 30, Color.RED));
            files.put("p1.png", ContentServer.png(60, 30, Color.GREEN));
            files.put("p2.png", ContentServer.png(60, 30, Color.BLUE));
            files.put("hazard.png", ContentServer.png(20, 20, Color.YELLOW));
            // Parameter 0 has one hazard, parameter 1 has two and parameter 2 has none. The
            // hotspot counts awaited below follow from this.
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":20,\"type\":\"panoramic\",\"title\":\"Road\",\"image\":\"land.png\",\"parameters\":["
                    + "{\"image\":\"p0.png\",\"hazard\":[{\"x\":1100,\"y\":560,\"target\":30,\"image\":\"hazard.png\"}]},"
                    + "{\"image\":\"p1.png\",\"hazard\":[{\"x\":500,\"y\":500,\"target\":30,\"image\":\"hazard.png\"},"
                    + "{\"x\":1500,\"y\":600,\"target\":30,\"image\":\"hazard.png\"}]},"
                    + "{\"image\":\"p2.png\"}]},"
                    + "{\"id\":30,\"type\":\"text\",\"title\":\"Hazard\",\"parameters\":[{\"options\":[{\"name\":\"One\",\"title\":\"Cyclist\",\"content\":\"Look\"}]}]}]}", files);
            MainActivity main = startMain();

            PanoramicViewFragment panoramic = open(main, 20, PanoramicViewFragment.class);
            ViewGroup images = panoramic.getView().findViewById(R.id.imgsContainer);
            ViewGroup hotspots = panoramic.getView().findViewById(R.id.hotspotsView);
            waitFor(() -> hotspots.getChildCount() == 1);
            assertEquals(Color.YELLOW, ((BitmapDrawable) ((ImageButton) hotspots.getChildAt(0)).getDrawable()).getBitmap().getPixel(1, 1));
            // visibleChild returns the Integer tag of the one visible image, which starts at 0.
            assertEquals(0, visibleChild(images));

            long down = SystemClock.uptimeMillis();
            // Every event shares one down time at x=100. A 5 px move keeps image 0, while 15 px
            // right shows image 2, so a rightward drag goes back and wraps from 0 to 2. Returning
            // to x=100 shows 0 again, and 15 px left shows 1, with its two hazards.
            images.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            images.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 105, 100, 0));
            assertEquals(0, visibleChild(images));
            images.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 115, 100, 0));
            assertEquals(2, visibleChild(images));
            waitFor(() -> hotspots.getChildCount() == 0);
            images.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 100, 100, 0));
            assertEquals(0, visibleChild(images));
            images.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 85, 100, 0));
            assertEquals(1, visibleChild(images));
            waitFor(() -> hotspots.getChildCount() == 2);

            // The second hotspot belongs to image 1's second hazard, whose target is module 30.
            hotspots.getChildAt(1).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageTextFragment);
            View text = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            assertEquals("Cyclist", ((TextView) text.findViewById(R.id.txtTitle)).getText().toString());
            // A text module opened from a hazard hides its bottom bar, and the panoramic's
            // hotspots are hidden while it covers them.
            assertEquals(View.GONE, text.findViewById(R.id.bottomPart).getVisibility());
            assertEquals(View.GONE, hotspots.getVisibility());

            // Back returns to the same panoramic instance with image 1's two hotspots visible
            // again.
            main.onBackPressed();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) == panoramic);
            assertEquals(View.VISIBLE, hotspots.getVisibility());
            assertEquals(2, hotspots.getChildCount());

            // Opens the panoramic anew. After back and 6 seconds of main-looper time, the scanner
            // is in the container.
            open(main, 20, PanoramicViewFragment.class);
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExperienceScannerFragment);
        }
    }

    /**
     * Returns the tag of the only visible child, or -1 when none is visible. The assertion fails
     * as soon as a second visible child turns up, and each tag must be an Integer.
     */
    private static int visibleChild(ViewGroup group) {
        int visible = -1;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(-1, visible);
                visible = (Integer) group.getChildAt(i).getTag();
            }
        }
        return visible;
    }
}
