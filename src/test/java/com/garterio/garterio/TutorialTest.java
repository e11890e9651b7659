/*
 * Walks the tutorial opened from the Introduction menu item, which finishes MainActivity. Three
 * runs of the tutorial show its three endings: the first button picks the advert scanner, the
 * second button picks the brochure scanner, and the skip action leaves at once. Each ending
 * finishes the tutorial and starts MainActivity.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.garterio.garterio.model.Culture;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialTest extends AppTest {

    @Test
    public void stepsLeadToTheChosenScanner() throws Exception {
        try (ContentServer server = new ContentServer()) {
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":[]}", new HashMap<>());
            MainActivity main = startMain();
            clickMenu(main, "Introduction");
            Intent intent = nextStartedActivity();
            assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(main.isFinishing());

            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            TextView text = tutorial.findViewById(R.id.txtText);
            TextView next = tutorial.findViewById(R.id.btnContinue);
            assertEquals(app().getString(R.string.tutorial_1), text.getText().toString());
            // Two taps move from the first text to the third.
            next.performClick();
            next.performClick();
            assertEquals(app().getString(R.string.tutorial_3), text.getText().toString());
            assertEquals(app().getString(R.string.start_exploring), next.getText().toString());
            // After the third step the text is hidden, and the two buttons offer the advert and
            // brochure scanners.
            next.performClick();
            assertEquals(View.GONE, tutorial.findViewById(R.id.containerText).getVisibility());
            assertEquals(app().getString(R.string.scan_an_advert), next.getText().toString());
            assertEquals(app().getString(R.string.scan_a_brochure), ((TextView) tutorial.findViewById(R.id.btnContinue2)).getText().toString());
            next.performClick();
            // Choosing the advert scanner sets isAtl on the current culture, and MainActivity then
            // titles its toolbar advert_scanner.
            assertTrue(Culture.getCurrentCulture().isAtl);
            MainActivity advert = Robolectric.buildActivity(MainActivity.class, startedMain(tutorial)).setup().get();
            ContentServer.waitFor(() -> app().getString(R.string.advert_scanner).equals(String.valueOf(((Toolbar) advert.findViewById(R.id.toolbar)).getTitle())));

            // Each later run starts a new TutorialActivity from the intent MainActivity started.
            tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            for (int i = 0; i < 3; i++) {
                tutorial.findViewById(R.id.btnContinue).performClick();
            }
            tutorial.findViewById(R.id.btnContinue2).performClick();
            assertFalse(Culture.getCurrentCulture().isAtl);
            startedMain(tutorial);

            tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            shadowOf(tutorial).clickMenuItem(R.id.action_skip);
            startedMain(tutorial);
        }
    }

    /**
     * Asserts that the next started activity is MainActivity and that the tutorial is finishing,
     * and returns that intent so the caller can start it.
     */
    private static Intent startedMain(TutorialActivity tutorial) {
        Intent intent = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        return intent;
    }
}
