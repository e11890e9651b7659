/*
 * Checks the language screen. Switching a language on and confirming stores the new language and
 * restarts the app through the splash and update screens, and flipping several switches keeps only
 * the last pick. The class runs with a Dutch Belgian locale, which the second test overrides with
 * Swiss German. Each test sets the stored location before it starts the main activity, and waits
 * for the language list to fill before touching its rows.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.garterio.garterio.model.Culture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "nl-rBE")
public class ChangeLanguageTest extends AppTest {

    @Test
    public void choosingFrenchRestartsTheAppWithTheFrenchCulture() throws Exception {
        try (ContentServer server = new ContentServer()) {
            String dutch = ContentServer.culture("nl-BE", "1", ContentServer.cover(1, "Brochure", null));
            // The feed offers the Dutch and French cultures of Belgium, each with one cover, plus
            // a WTC file for each.
            server.put("cultures.json", "{\"cultures\":[" + dutch + "," + ContentServer.culture("fr-BE", "1", ContentServer.cover(2, "Brochure", null)) + "]}")
                    .put("nl-BE.wtc", "wtc").put("fr-BE.wtc", "wtc");
            // Imports the Dutch culture up front and waits for its callback, so the app starts
            // with it as the current culture.
            Culture.update((JsonObject) new JsonParser().parse(dutch), (downloaded, total) -> { }, ContentServer.callback());
            ContentServer.waitForCallback();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
            preferences.edit().putString("location", "BE").apply();
            MainActivity main = startMain();
            clickMenu(main, "QR code scanner");
            // The scanner screen shows its hint text; the language screen is expected to hide it.
            assertEquals(View.VISIBLE, main.findViewById(R.id.txtHintText).getVisibility());

            clickMenu(main, "Change language");
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChangeLanguageFragment);
            assertEquals(View.GONE, main.findViewById(R.id.txtHintText).getVisibility());
            RecyclerView languages = main.findViewById(R.id.languagesList);
            waitFor(() -> languages.getChildCount() == 2);
            // The current culture is listed first, marked and switched on.
            assertEquals(View.VISIBLE, languages.getChildAt(0).findViewById(R.id.txtItemLanguageCurrentSelected).getVisibility());
            assertTrue(((Switch) languages.getChildAt(0).findViewById(R.id.btnSwitch)).isChecked());
            assertEquals("Français", ((TextView) languages.getChildAt(1).findViewById(R.id.txtItemLanguage)).getText().toString());
            languages.getChildAt(1).findViewById(R.id.btnSwitch).performClick();
            // Turning French on and confirming is expected to store "fr" and restart from
            // SplashActivity while the main activity finishes.
            main.findViewById(R.id.btnChangeLanguage).performClick();

            assertEquals("fr", preferences.getString("language", null));
            Intent restart = nextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(main.isFinishing());
            // Drives the restart by hand. The splash is expected to start one more activity, which
            // is then built as UpdateActivity and must reach its success view with fr-BE as the
            // current culture.
            Robolectric.buildActivity(SplashActivity.class, restart).setup();
            Intent[] next = new Intent[1];
            // The one-element array lets the lambda keep the intent it polled.
            waitFor(() -> (next[0] = nextStartedActivity()) != null);
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next[0]).setup().get();
            waitFor(() -> update.findViewById(R.id.successContainer).isShown());
            assertEquals("fr-BE", Culture.getCurrentCulture().culture);
        }
    }

    @Test
    @Config(qualifiers = "de-rCH")
    public void pickingOneLanguageThenAnotherKeepsTheLastPick() throws Exception {
        // Only the stored de-CH culture exists here and no server is started, yet the list is
        // still expected to hold three rows.
        Culture.createObject("de-CH", "1", "w.wtc", "", "https://privacy.example", "https://site.example");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("location", "CH").apply();
        MainActivity main = startMain();
        clickMenu(main, "Change language");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChangeLanguageFragment);
        RecyclerView languages = main.findViewById(R.id.languagesList);
        waitFor(() -> languages.getChildCount() == 3);
        languages.getChildAt(1).findViewById(R.id.btnSwitch).performClick();
        // Waits for the list to finish its layout after each switch, so the next row is found in
        // place.
        waitFor(() -> !languages.isLayoutRequested());
        languages.getChildAt(2).findViewById(R.id.btnSwitch).performClick();
        waitFor(() -> !languages.isLayoutRequested());

        for (int i = 0; i < 3; i++) {
            View row = languages.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txtItemLanguage)).getText().toString();
            // After picking row 1 and then row 2, every row except "Français" is expected to be
            // on; the row's name serves as the failure message.
            assertEquals(name, !name.equals("Français"), ((Switch) row.findViewById(R.id.btnSwitch)).isChecked());
        }
        main.findViewById(R.id.btnChangeLanguage).performClick();
        // The last pick wins, and its language is stored as "it".
        assertEquals("it", PreferenceManager.getDefaultSharedPreferences(app()).getString("language", null));
    }
}
