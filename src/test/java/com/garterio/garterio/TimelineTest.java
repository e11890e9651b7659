/*
 * Checks a timeline module with three sections, each naming a year, title, text, image and the
 * image module it opens. The selection changes by tapping a section, or by scrolling the bar so
 * that a section lines up with the title. The selected marker follows at once, while the title,
 * text and image update afterwards. Tapping the image then opens the module of the selected
 * section.
 */
package com.garterio.garterio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garterio.garterio.util.ModuleFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TimelineTest extends AppTest {

    @Test
    public void sectionsShowTheirContentAndOpenTheirModule() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("back.png", ContentServer.png(60, 30, Color.GRAY));
            files.put("s0.png", ContentServer.png(20, 20, Color.RED));
            files.put("s1.png", ContentServer.png(20, 20, Color.GREEN));
            files.put("s2.png", ContentServer.png(20, 20, Color.BLUE));
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":20,\"type\":\"timeline\",\"title\":\"History\",\"background\":\"back.png\",\"parameters\":["
                    + section("1950", "First", "s0.png", 40) + "," + section("1970", "Second", "s1.png", 41) + ","
                    + section("1990", "Third", "s2.png", 42) + "]},"
                    + "{\"id\":40,\"type\":\"image\",\"title\":\"A\",\"images\":[{\"url\":\"s0.png\"}]},"
                    + "{\"id\":41,\"type\":\"image\",\"title\":\"B\",\"images\":[{\"url\":\"s1.png\"}]},"
                    + "{\"id\":42,\"type\":\"image\",\"title\":\"C\",\"images\":[{\"url\":\"s2.png\"}]}]}", files);
            MainActivity main = startMain();

            TimelineFragment timeline = open(main, 20, TimelineFragment.class);
            LinearLayout sections = timeline.getView().findViewById(R.id.container);
            TextView title = timeline.getView().findViewById(R.id.txtTitle);
            // The body text has no id of its own here, so it is taken as the second child of the
            // title's parent.
            TextView text = (TextView) ((ViewGroup) title.getParent()).getChildAt(1);
            ImageView image = timeline.getView().findViewById(R.id.btnImage);
            waitFor(() -> sections.getChildCount() == 3);
            // Each section row shows its year in txtText, so the third row reads 1990.
            assertEquals("1990", ((TextView) sections.getChildAt(2).findViewById(R.id.txtText)).getText().toString());
            // Before any tap, the first section, 1950, is selected.
            assertEquals("Title 1950", title.getText().toString());

            sections.getChildAt(2).performClick();
            waitFor(() -> title.getText().toString().equals("Title 1990"));
            assertEquals("Third", text.getText().toString());
            // s2.png is solid blue, so the blue centre pixel shows that the third section's
            // picture is on screen.
            assertEquals(Color.BLUE, pixel(image.getDrawable()));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            HorizontalScrollView bar = timeline.getView().findViewById(R.id.timelineScrollBar);
            Rect anchor = new Rect();
            Rect target = new Rect();
            title.getGlobalVisibleRect(anchor);
            sections.getChildAt(1).getGlobalVisibleRect(target);
            // Scrolls by the gap between the second section's left edge and the title's left edge,
            // lining them up; e.g. at scrollX 0 with the section at 240 and the title at 40, the
            // bar scrolls to 200.
            bar.scrollTo(bar.getScrollX() + target.left - anchor.left, 0);
            // The host draws no frames, so the scroll report of the next frame is made here.
            ReflectionHelpers.callInstanceMethod(bar.getViewTreeObserver(), "dispatchOnScrollChanged");
            // Right after the scroll report, the title still reads 1990, but the selected marker
            // has already moved to the second section.
            assertEquals("Title 1990", title.getText().toString());
            assertEquals(View.VISIBLE, sections.getChildAt(1).findViewById(R.id.txtTextSelected).getVisibility());
            assertEquals(View.GONE, sections.getChildAt(2).findViewById(R.id.txtTextSelected).getVisibility());
            // The title, body and picture catch up to 1970 afterwards.
            waitFor(() -> title.getText().toString().equals("Title 1970"));
            assertEquals("Second", text.getText().toString());
            assertEquals(Color.GREEN, pixel(image.getDrawable()));

            image.performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);
            // The second section names module 41, so that image module is opened.
            assertEquals(41, ((ModuleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).module.id);
        }
    }

    /**
     * Builds one section entry; its title is "Title " plus the year, which is what the title view
     * is checked against.
     */
    private static String section(String name, String text, String image, int module) {
        return "{\"section\":\"" + name + "\",\"title\":\"Title " + name + "\",\"text\":\"" + text
                + "\",\"image\":\"" + image + "\",\"module\":" + module + "}";
    }

    /**
     * Draws the drawable into a 4 by 4 bitmap and reads the pixel at (2, 2); for a single-colour
     * image this is that colour, e.g. Color.BLUE for s2.png.
     */
    private static int pixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }
}
