/*
 * Tests the rubber module and its scratch view. RubberFragment lays hotspot areas over its images.
 * Rubbing an area far enough opens that area's target module after a delay, and a target opened by
 * hand in the meantime is not replaced. The unit test drives HapiScratchImageView directly and
 * checks the revealed share and the single onRevealed call reported by RevealListener. rub and
 * touch turn a rectangle into one synthetic touch stroke.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garterio.garterio.hapiscratchview.HapiScratchImageView;
import com.garterio.garterio.hapiscratchview.RevealListener;
import com.garterio.garterio.util.ModuleFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RubberTest extends AppTest {

    @Test
    public void rubbingAnAreaPastTheTriggerOpensItsModule() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("bottom.png", ContentServer.png(640, 800, Color.BLUE));
            files.put("top.png", ContentServer.png(640, 800, Color.GRAY));
            files.put("one.png", ContentServer.png(20, 20, Color.RED));
            // Two areas target modules 30 and 31, and both targets are image modules.
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":20,\"type\":\"rubber\",\"title\":\"Rub\",\"bottomImage\":\"bottom.png\",\"topImage\":\"top.png\",\"areas\":["
                    + "{\"target\":30,\"width\":200,\"height\":160,\"x\":160,\"y\":200},{\"target\":31,\"width\":200,\"height\":160,\"x\":440,\"y\":500}]},"
                    + "{\"id\":30,\"type\":\"image\",\"title\":\"Seat\",\"images\":[{\"url\":\"one.png\"}]},"
                    + "{\"id\":31,\"type\":\"image\",\"title\":\"Wheel\",\"images\":[{\"url\":\"one.png\"}]}]}", files);
            MainActivity main = startMain();

            RubberFragment rubber = open(main, 20, RubberFragment.class);
            ViewGroup areas = rubber.getView().findViewById(R.id.layout_rubber_hotspots);
            // Waits for three children and a laid-out child 1, so its screen position and size are
            // real; child 1 turns out to be the area targeting 31.
            waitFor(() -> areas.getChildCount() == 3 && areas.getChildAt(1).getWidth() > 0);
            View area = areas.getChildAt(1);
            int[] at = new int[2];
            area.getLocationOnScreen(at);

            // Rubbing only the top third of the area leaves the rubber page in place, even after
            // 1.5 s.
            rub(main.getWindow().getDecorView(), at[0], at[1], area.getWidth(), area.getHeight() / 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) == rubber);

            // A full rub still shows the rubber page at 900 ms, so the target opens only later, as
            // module 31.
            rub(main.getWindow().getDecorView(), at[0], at[1], area.getWidth(), area.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) == rubber);
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);
            assertEquals(31, ((ModuleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).module.id);

            // Reopens the rubber page and reuses the earlier coordinates, which assumes the same
            // layout. The area is rubbed fully, but module 30 is opened before the delay ends; 2 s
            // later module 30 is still shown.
            RubberFragment left = open(main, 20, RubberFragment.class);
            ViewGroup leftAreas = left.getView().findViewById(R.id.layout_rubber_hotspots);
            waitFor(() -> leftAreas.getChildCount() == 3 && leftAreas.getChildAt(1).getWidth() > 0);
            rub(main.getWindow().getDecorView(), at[0], at[1], area.getWidth(), area.getHeight());
            open(main, 30, PhotoGalleryFragment.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(30, ((ModuleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).module.id);
        }
    }

    @Test
    public void scratchViewReportsTheRevealedShare() {
        HapiScratchImageView view = new HapiScratchImageView(app());
        // A 100 by 100 mask, so a share of 1 means all 10000 points are revealed.
        view.initWithMaskEmptyImage(100, 100);
        List<Float> shares = new ArrayList<>();
        int[] revealed = new int[1];
        view.setRevealListener(new RevealListener() {
            @Override
            public void onRevealed(HapiScratchImageView hapiScratchImageView) {
                revealed[0]++;
            }

            @Override
            public void onRevealPercentChangedListener(HapiScratchImageView imageView, float percent) {
                shares.add(percent);
            }
        });

        // A 30 by 10 strip covers 300 of 10000 points. The brush makes the reported share larger,
        // but it stays below 0.2.
        rub(view, 10, 45, 30, 10);
        float first = shares.get(shares.size() - 1);
        assertTrue(first > 0 && first < 0.2f);
        rub(view, 0, 0, 100, 40);
        assertTrue(shares.get(shares.size() - 1) > first);
        assertEquals(0, revealed[0]);

        // Rubbing past every edge reaches exactly 1. After two full passes, onRevealed has fired
        // only once.
        rub(view, -10, -10, 120, 120);
        rub(view, -10, -10, 120, 120);
        assertEquals(1f, shares.get(shares.size() - 1), 0f);
        assertEquals(1, revealed[0]);
    }

    /** Rubs the rectangle at raw screen points, row by row, in one stroke. */
    private static void rub(View view, int left, int top, int width, int height) {
        // Starts 2 px inside the corner and sweeps each row from the left edge to the right edge,
        // rows 6 px apart. For a height of 10 that gives rows top+2 and top+8, then it lifts at
        // the far corner.
        touch(view, MotionEvent.ACTION_DOWN, left + 2, top + 2);
        for (int y = top + 2; y < top + height; y += 6) {
            touch(view, MotionEvent.ACTION_MOVE, left + 2, y);
            touch(view, MotionEvent.ACTION_MOVE, left + width - 2, y);
        }
        touch(view, MotionEvent.ACTION_UP, left + width - 2, top + height - 2);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and the event is recycled back to
        // the pool once dispatched.
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
