/*
 * Checks the cinemagraph module: its video plays in a loop under two image hotspots, and clicking
 * a hotspot opens its target module and hides the spots. Going back then restores the same
 * fragment with both spots shown. The video's bytes are never played: Robolectric's
 * ShadowMediaPlayer gets the installed file's path and a duration. The prepared callback is then
 * fired by hand with a player prepared on that path.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.garterio.garterio.util.ModuleFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CinemagraphTest extends AppTest {

    @Test
    public void hotspotsOverTheVideoOpenTheirModule() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("loop.mp4", new byte[16]);
            files.put("spot.png", ContentServer.png(20, 20, Color.YELLOW));
            files.put("one.png", ContentServer.png(20, 20, Color.RED));
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":20,\"type\":\"cinemagraph\",\"title\":\"Loop\",\"url\":\"loop.mp4\",\"hotspots\":["
                    + "{\"x\":600,\"y\":500,\"target\":31,\"image\":\"spot.png\"},{\"x\":1600,\"y\":700,\"target\":30,\"image\":\"spot.png\"}]},"
                    + "{\"id\":30,\"type\":\"image\",\"title\":\"Seat\",\"images\":[{\"url\":\"one.png\"}]},"
                    + "{\"id\":31,\"type\":\"image\",\"title\":\"Wheel\",\"images\":[{\"url\":\"one.png\"}]}]}", files);
            // The path where the installed module's video is expected to land, under the cover's
            // modules folder.
            String path = app().getFilesDir() + "/cultures/covers/1/modules/loop.mp4";
            // Registers media info for that path so the shadow player can prepare it; 3000 is the
            // duration in milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
            MainActivity main = startMain();

            CinemagraphFragment cinemagraph = open(main, 20, CinemagraphFragment.class);
            ViewGroup hotspots = cinemagraph.getView().findViewById(R.id.hotspotsView);
            waitFor(() -> hotspots.getChildCount() == 2);
            VideoView video = cinemagraph.getView().findViewById(R.id.videoView);
            assertEquals(path, shadowOf(video).getVideoPath());
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            // Fires the video view's prepared listener directly; it is expected to make the player
            // loop and start it.
            shadowOf(video).getOnPreparedListener().onPrepared(player);
            assertTrue(player.isLooping() && player.isPlaying());
            // Each hotspot is an image button drawn from spot.png, which is yellow.
            assertEquals(Color.YELLOW, ((BitmapDrawable) ((ImageButton) hotspots.getChildAt(0)).getDrawable()).getBitmap().getPixel(1, 1));

            // The second hotspot targets module 30, so that gallery is the one expected to open.
            hotspots.getChildAt(1).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGalleryFragment);
            assertEquals(30, ((ModuleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).module.id);
            assertEquals(View.GONE, hotspots.getVisibility());

            main.onBackPressed();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) == cinemagraph);
            assertEquals(View.VISIBLE, hotspots.getVisibility());
            // Going back restores the same fragment instance, with the spots visible again and not
            // added twice.
            assertEquals(2, hotspots.getChildCount());
        }
    }
}
