/*
 * Tapping cover 1 in the AR view starts UpdateActivity for result to fetch that cover. The test
 * checks the error state when cover1.zip is not yet served and when its config.json holds no wtc.
 * Each try-again fetches anew, until a zip with a wtc and a module succeeds and stores that
 * module.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wikitude.architect.ArchitectView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UpdateActivityTest extends AppTest {

    @Test
    public void aCoverThatFailsToDownloadOrHoldsNoWtcShowsTheErrorAndTryAgainFetchesIt() throws Exception {
        try (ContentServer server = new ContentServer()) {
            server.put("default.wtc", "wtc");
            // Installs the default culture with cover 1 directly and waits for its callback; the
            // progress callback ignores its counts.
            Culture.update((JsonObject) new JsonParser().parse(ContentServer.culture("default", "1", ContentServer.cover(1, "Brochure", null))),
                    (downloaded, total) -> { }, ContentServer.callback());
            ContentServer.waitForCallback();
            // Loads the stored covers so the scanner knows cover 1 before MainActivity starts.
            Cover.covers = Cover.getCoversFromDatabase();
            MainActivity main = startMain();
            ((ArchitectView) main.findViewById(R.id.architectView)).invokeUrl("architectsdk://eventFromARWorld?id=1&type=cover");
            Intent download = shadowOf(main).getNextStartedActivityForResult().intent;

            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, download).setup().get();
            View error = update.findViewById(R.id.errorContainer);
            View success = update.findViewById(R.id.successContainer);
            waitFor(error::isShown);
            assertEquals(app().getString(R.string.error_download_assets), ((TextView) update.findViewById(R.id.txtTextDownload)).getText().toString());
            assertFalse(success.isShown());

            // A config.json with no wtc still fails, and the error shows again.
            server.files.put("cover1.zip", ContentServer.zip(Collections.singletonMap("config.json", "{\"modules\":[]}".getBytes())));
            ((ViewGroup) error).getChildAt(0).performClick();
            // The try-again tap hides the error at once; it shows again when the new download
            // fails.
            assertFalse(error.isShown());
            waitFor(error::isShown);

            server.files.put("cover1.zip", ContentServer.zip(Collections.singletonMap("config.json",
                    "{\"wtc\":\"c.wtc\",\"modules\":[{\"id\":10,\"type\":\"image\",\"title\":\"One\",\"images\":[]}]}".getBytes())));
            ((ViewGroup) error).getChildAt(0).performClick();
            waitFor(success::isShown);
            assertFalse(error.isShown());
            // The downloaded cover becomes the selected cover, and its single module is stored
            // with its title.
            assertEquals(1, Cover.coverSelected.id);
            assertEquals("One", Module.getModulesFromDatabase(Cover.coverSelected).get(0).title);
        }
    }
}
