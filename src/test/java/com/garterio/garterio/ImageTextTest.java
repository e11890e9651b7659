/*
 * Tests ImageTextFragment with text modules built by text(). The top bar lists parameter groups,
 * and the bottom bar lists the options of the chosen group. Clicking an item in either bar changes
 * the title, subtitle, text and images shown. The same content as type textWithoutBars opens on
 * the first option with the bottom part hidden.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageTextTest extends AppTest {

    /**
     * Builds a text module with two parameters. Engine has Petrol (subtitle, one image) and Hybrid
     * (no subtitle, two images); Safety has a single option, Brakes. The content holds a JSON
     * newline escape and a bold tag, to check how the text is rendered.
     */
    private static String text(int id, String type) {
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"title\":\"Text\",\"parameters\":["
                + "{\"name\":\"Engine\",\"options\":["
                + "{\"name\":\"Petrol\",\"title\":\"Petrol engine\",\"sub_title\":\"1.8 litres\",\"content\":\"Quiet\\nand <b>strong</b>\",\"images\":[\"a.png\"]},"
                + "{\"name\":\"Hybrid\",\"title\":\"Hybrid engine\",\"content\":\"Clean\",\"images\":[\"a.png\",\"b.png\"]}]},"
                + "{\"name\":\"Safety\",\"options\":[{\"name\":\"Brakes\",\"title\":\"Brake assist\",\"content\":\"Stops\",\"images\":[\"b.png\"]}]}]}";
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first child of the bar's item at the given index, so the click lands on the
     * item's inner view rather than its wrapper.
     */
    private static void click(View root, int bar, int index) {
        ((ViewGroup) ((ViewGroup) root.findViewById(bar)).getChildAt(index)).getChildAt(0).performClick();
    }

    @Test
    public void barsChooseTheOptionShownAndTextWithoutBarsHidesThem() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("a.png", ContentServer.png(40, 30, Color.RED));
            files.put("b.png", ContentServer.png(40, 30, Color.BLUE));
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + text(10, "text") + "," + text(11, "textWithoutBars") + "]}", files);
            MainActivity main = startMain();

            View root = open(main, 10, ImageTextFragment.class).getView();
            assertEquals(View.VISIBLE, root.findViewById(R.id.bottomPart).getVisibility());
            // Two bottom items, one per Engine option.
            assertEquals(2, ((ViewGroup) root.findViewById(R.id.bottomScrollView)).getChildCount());
            assertEquals("Petrol engine", shown(root, R.id.txtTitle));
            assertEquals("1.8 litres", shown(root, R.id.txtSubtitle));
            // The bold tag is dropped from the shown text while the newline is kept.
            assertEquals("Quiet\nand strong", shown(root, R.id.txtText));
            ImageView picture = root.findViewById(R.id.imgPicture);
            assertEquals(View.VISIBLE, picture.getVisibility());
            assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1));

            // Switching to Hybrid, which has no subtitle, hides the subtitle. Its two images
            // replace the single picture with the slider.
            click(root, R.id.bottomScrollView, 1);
            assertEquals("Hybrid engine", shown(root, R.id.txtTitle));
            assertEquals(View.GONE, root.findViewById(R.id.txtSubtitle).getVisibility());
            assertEquals(View.GONE, picture.getVisibility());
            SliderLayout slider = root.findViewById(R.id.slider);
            assertEquals(View.VISIBLE, slider.getVisibility());
            assertTrue(slider.getCurrentSlider().getUrl().endsWith("/a.png"));
            // Moves the slider one step without animation, from a.png to b.png.
            slider.moveNextPosition(false);
            assertTrue(slider.getCurrentSlider().getUrl().endsWith("/b.png"));

            // Top bar index 1 is Safety, which shows its first option, Brake assist.
            click(root, R.id.topScrollView, 1);
            assertEquals("Brake assist", shown(root, R.id.txtTitle));

            View withoutBars = open(main, 11, ImageTextFragment.class).getView();
            // Waits until the new fragment is on screen before its visibilities are checked.
            waitFor(() -> withoutBars.isShown());
            assertEquals(View.GONE, withoutBars.findViewById(R.id.bottomPart).getVisibility());
            assertEquals("Petrol engine", shown(withoutBars, R.id.txtTitle));
        }
    }
}
