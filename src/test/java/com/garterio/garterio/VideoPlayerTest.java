/*
 * Checks what a video module does at its end, according to its config. With no follow-up, a play
 * button appears to restart it. With openModuleId, the image module opens, either replacing the
 * video when closeModuleOnVideoEnd is set or above it with a replay action in the toolbar. With
 * only closeModuleOnVideoEnd, the app returns to the scanner. The end is simulated by calling the
 * VideoView's completion listener.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.VideoView;

import com.garterio.garterio.model.Module;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.util.HashMap;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerTest extends AppTest {

    /**
     * Builds a video module for film.mp4; extra is appended raw inside the object, so it must
     * start with a comma when it is not empty.
     */
    private static String video(int id, String extra) {
        return "{\"id\":" + id + ",\"type\":\"video\",\"title\":\"Video " + id + "\",\"url\":\"film.mp4\"" + extra + "}";
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static MenuItem replay(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_replay);
    }

    private static ShadowVideoView play(VideoPlayerFragment fragment) {
        return shadowOf((VideoView) fragment.getView().findViewById(R.id.videoView));
    }

    private static void end(VideoPlayerFragment fragment) {
        // Passes null for the MediaPlayer, so the listener runs without one.
        play(fragment).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void atItsEndOpensTheFollowUpShowsPlayOrGoesBack() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("film.mp4", new byte[]{0, 0, 0, 24});
            files.put("still.png", ContentServer.png(4, 4, Color.RED));
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + video(10, "") + "," + video(11, ",\"openModuleId\":20,\"closeModuleOnVideoEnd\":true") + ","
                    + video(12, ",\"openModuleId\":20") + "," + video(13, ",\"closeModuleOnVideoEnd\":\"true\"") + ","
                    + "{\"id\":20,\"type\":\"image\",\"title\":\"Still\",\"images\":[{\"url\":\"still.png\"}]}]}", files);
            MainActivity main = startMain();

            VideoPlayerFragment plain = open(main, 10, VideoPlayerFragment.class);
            // The path is the file in the module's baseUrl folder under the files directory.
            assertEquals(app().getFilesDir() + "/" + Module.getModuleById(10).baseUrl + "/film.mp4", play(plain).getVideoPath());
            assertEquals(ShadowVideoView.START, play(plain).getCurrentVideoState());
            View btnPlay = plain.getView().findViewById(R.id.btnPlay);
            assertEquals(View.GONE, btnPlay.getVisibility());
            end(plain);
            assertEquals(View.VISIBLE, btnPlay.getVisibility());
            // Tapping play hides the button again and restarts the video, which shows as START in
            // the previous state.
            btnPlay.performClick();
            assertEquals(View.GONE, btnPlay.getVisibility());
            assertEquals(ShadowVideoView.START, play(plain).getPrevVideoState());

            VideoPlayerFragment closing = open(main, 11, VideoPlayerFragment.class);
            end(closing);
            waitFor(() -> shown(main) instanceof PhotoGalleryFragment);
            assertFalse(closing.isAdded());
            // Module 11 closes the video, so the gallery replaces it, with nothing left on the
            // back stack and no replay action.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
            assertFalse(replay(main).isVisible());

            VideoPlayerFragment above = open(main, 12, VideoPlayerFragment.class);
            end(above);
            waitFor(() -> shown(main) instanceof PhotoGalleryFragment);
            // Module 12 keeps the video in place under the gallery and shows the replay action;
            // the video state has moved past START.
            assertTrue(above.isAdded());
            waitFor(() -> replay(main).isVisible());
            assertNotEquals(ShadowVideoView.START, play(above).getPrevVideoState());
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_replay, 0);
            assertEquals(above, shown(main));
            assertEquals(ShadowVideoView.START, play(above).getPrevVideoState());
            waitFor(() -> !replay(main).isVisible());

            VideoPlayerFragment back = open(main, 13, VideoPlayerFragment.class);
            // Module 13 gives closeModuleOnVideoEnd as the string "true", which also closes the
            // video; with no follow-up module, the scanner is shown.
            end(back);
            waitFor(() -> shown(main) instanceof ExperienceScannerFragment);
        }
    }
}
