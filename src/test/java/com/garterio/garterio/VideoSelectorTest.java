/*
 * Checks a video selector grid: each tile opens the video module it targets, tiles of watched
 * videos are drawn at reduced opacity, and the option button opens its buttonURL in a viewing
 * intent. Module 20 (type videoSelector) sets videoOpacity and module 21 (type video-selector)
 * does not, so both type spellings and both opacities are covered.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;

import com.garterio.garterio.util.ModuleFragment;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;

public class VideoSelectorTest extends AppTest {

    @Test
    public void tilesOpenTheirVideosWatchedOnesDimmedAndTheButtonItsLink() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("back.png", ContentServer.png(60, 30, Color.GRAY));
            files.put("tile.png", ContentServer.png(20, 20, Color.RED));
            // Five tiles alternate between video 40, stored as unwatched, and video 41, stored as
            // watched.
            String tiles = "\"parameters\":[{\"image\":\"tile.png\",\"target\":40},{\"image\":\"tile.png\",\"target\":41},"
                    + "{\"image\":\"tile.png\",\"target\":40},{\"image\":\"tile.png\",\"target\":41},{\"image\":\"tile.png\",\"target\":41}]";
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":20,\"type\":\"videoSelector\",\"title\":\"Films\",\"image\":\"back.png\",\"subtitle\":\"Pick\",\"description\":\"Four\","
                    + "\"button\":\"More\",\"buttonURL\":\"https://site.example/more\",\"videoOpacity\":30," + tiles + "},"
                    + "{\"id\":21,\"type\":\"video-selector\",\"title\":\"Films\",\"image\":\"back.png\",\"subtitle\":\"Pick\",\"description\":\"Four\","
                    + "\"button\":\"More\",\"buttonURL\":\"https://site.example/more\"," + tiles + "},"
                    + video(40, "false") + "," + video(41, "true") + "]}", files);
            MainActivity main = startMain();

            VideoSelectorFragment selector = open(main, 20, VideoSelectorFragment.class);
            ViewGroup grid = selector.getView().findViewById(R.id.gridView);
            // Tile 0 targets unwatched video 40 and is opaque; tile 1 targets watched video 41,
            // and videoOpacity 30 shows as alpha 0.3.
            assertEquals(1f, grid.getChildAt(0).getAlpha(), 0f);
            assertEquals(0.3f, grid.getChildAt(1).getAlpha(), 0.001f);
            assertEquals(1f, grid.getChildAt(2).getAlpha(), 0f);

            selector.getView().findViewById(R.id.btnOption).performClick();
            Intent browser = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://site.example/more", browser.getDataString());

            // Opening tile 2 plays video 40 and dims its tile to the same 0.3.
            grid.getChildAt(2).findViewById(R.id.btnImage).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoPlayerFragment);
            assertEquals(40, ((ModuleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).module.id);
            assertEquals(0.3f, grid.getChildAt(2).getAlpha(), 0.001f);

            VideoSelectorFragment other = open(main, 21, VideoSelectorFragment.class);
            ViewGroup otherGrid = other.getView().findViewById(R.id.gridView);
            // Without videoOpacity, the watched tile is drawn at 0.5, and the tile for video 40 in
            // this grid is still opaque even though 40 was opened from module 20.
            assertEquals(0.5f, otherGrid.getChildAt(1).getAlpha(), 0f);
            assertEquals(1f, otherGrid.getChildAt(2).getAlpha(), 0f);
        }
    }

    /**
     * watched is sent as a JSON string, "true" or "false", not as a boolean.
     */
    private static String video(int id, String watched) {
        return "{\"id\":" + id + ",\"type\":\"video\",\"title\":\"Film " + id + "\",\"url\":\"film.mp4\",\"watched\":\"" + watched + "\"}";
    }
}
