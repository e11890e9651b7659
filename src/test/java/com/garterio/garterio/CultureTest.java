/*
 * Checks the culture model against the local content server. It covers which culture of the feed
 * checkForUpdates picks, when a stored culture is offered again, how update reports downloads and
 * bad JSON, and which zip address a cover takes for the screen size. The check helper serves a
 * feed of named cultures and blocks on the main looper until the callback runs. The update helper
 * clears stored cultures, imports one culture and requires exactly one callback answer. The class
 * runs in English, so with country GB the combined name en-GB is the first choice.
 */
package com.garterio.garterio;

import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "en")
public class CultureTest extends AppTest {

    @Test
    public void checkForUpdatesChoosesTheCultureOfLanguageAndCountryThenCountryThenDefault() throws Exception {
        try (ContentServer server = new ContentServer()) {
            // The expected order is language and country, then country alone, then default; with
            // none of these the callback gets an error.
            assertEquals("en-GB", chosen(check(server, "GB", "default", "GB", "en-GB", "fr-FR")));
            assertEquals("GB", chosen(check(server, "GB", "default", "GB", "fr-FR")));
            assertEquals("default", chosen(check(server, "GB", "fr-FR", "default", "DE")));
            assertNotNull(check(server, "GB", "fr-FR", "DE")[1]);
            // With cultures.json removed the server answers 404, which is also expected to end in
            // an error.
            server.files.clear();
            assertNotNull(check(server, "GB")[1]);
        }
    }

    @Test
    public void checkForUpdatesSendsAStoredCultureAgainOnlyWhenItsHashChanged() throws Exception {
        try (ContentServer server = new ContentServer()) {
            // Stored with hash 1, the same as the feed's, so nothing is sent back.
            Culture.createObject("en-GB", "1", "w.wtc", "", "https://privacy.example", "https://site.example");
            Object[] answer = check(server, "GB", "default", "en-GB");
            assertNull(answer[0]);
            assertNull(answer[1]);

            server.put("cultures.json", "{\"cultures\":[" + ContentServer.culture("en-GB", "2") + "]}");
            // Called without culture names, check keeps the feed just put, where en-GB now has
            // hash 2. That culture is sent again and the stored copy is expected to be gone.
            answer = check(server, "GB");
            assertEquals("en-GB", chosen(answer));
            assertTrue(Culture.getCulturesFromDatabase().isEmpty());
        }
    }

    @Test
    public void updateSendsSuccessOnlyWhenBothFilesArriveAndAnErrorForAFailedDownloadOrAMissingField() throws Exception {
        try (ContentServer server = new ContentServer()) {
            server.put("default.wtc", "wtc").put("advert.wtc", "advert");
            // Port 1 on the local host is expected to refuse the connection, so that download
            // fails.
            String unreachable = "http://127.0.0.1:1/";
            assertEquals("Success", update(server, ContentServer.BASE + "default.wtc", ContentServer.BASE + "advert.wtc"));
            // The advert WTC is saved under the culture's folder, and that relative path is what
            // gets stored.
            assertEquals("cultures/default/advert.wtc", Culture.getCulturesFromDatabase().get(0).advertWtc);
            assertEquals("Error downloading culture.", update(server, unreachable + "default.wtc", ContentServer.BASE + "advert.wtc"));
            assertEquals("Error downloading culture.", update(server, ContentServer.BASE + "default.wtc", unreachable + "advert.wtc"));
            // A failed main download gives the error even when no advert WTC is given.
            assertEquals("Error downloading culture.", update(server, unreachable + "default.wtc", null));

            JsonObject unnamed = (JsonObject) new JsonParser().parse(ContentServer.culture("default", "1", ContentServer.cover(1, "Brochure", null)));
            unnamed.remove("hash");
            String[] answer = new String[1];
            // There is no waitFor here, because the missing hash is expected to be reported before
            // update returns.
            Culture.update(unnamed, (downloaded, total) -> { }, (obj, error) -> answer[0] = error.getMessage());
            assertEquals("Error parsing JSON from server.", answer[0]);
            assertEquals(1, Cover.getCoversFromDatabase().size());
        }
    }

    /** Imports the culture "default" with one cover from these addresses and returns its only answer. */
    private static String update(ContentServer server, String wtc, String advertWtc) throws Exception {
        // Clears stored cultures so each call starts from an empty table.
        Culture.removeAll();
        JsonObject culture = (JsonObject) new JsonParser().parse(ContentServer.culture("default", "1", ContentServer.cover(1, "Brochure", null)));
        culture.addProperty("wtc", wtc);
        if (advertWtc != null) culture.addProperty("advert_wtc", advertWtc);
        List<String> answers = new ArrayList<>();
        Culture.update(culture, (downloaded, total) -> { }, (obj, error) -> answers.add(error == null ? obj.toString() : error.getMessage()));
        waitFor(() -> !answers.isEmpty());
        // Gives the other download time to end and deliver a second answer, if it sends one.
        Thread.sleep(500);
        // Runs the main looper once more so that a late second answer would be delivered before
        // the count is checked.
        waitFor(() -> true);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void coverFromJsonOnAPhoneScreen() {
        // On a 360 by 640 dp screen the iphone address is taken. A cover without atl is not ATL,
        // while atl 7 makes one that is.
        Cover cover = Cover.createObjectFromJson(coverJson(1, null));
        assertEquals("iphone.zip", cover.actionURL);
        assertFalse(cover.isAtl());
        assertTrue(Cover.createObjectFromJson(coverJson(2, 7)).isAtl());

        JsonObject untitled = coverJson(3, null);
        untitled.remove("title");
        // A cover without a title yields null and is not stored, which leaves two covers.
        assertNull(Cover.createObjectFromJson(untitled));
        assertEquals(2, Cover.getCoversFromDatabase().size());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp")
    public void coverFromJsonOnATabletScreen() {
        assertEquals("ipad.zip", Cover.createObjectFromJson(coverJson(1, null)).actionURL);
        // Turning the tablet to landscape still picks the ipad address.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        assertEquals("ipad.zip", Cover.createObjectFromJson(coverJson(2, null)).actionURL);
    }

    /** Serves a feed of the named cultures (none: the feed as it is) and returns the callback's answer. */
    private static Object[] check(ContentServer server, String country, String... cultures) throws Exception {
        if (cultures.length > 0) {
            StringBuilder feed = new StringBuilder();
            for (String culture : cultures) {
                feed.append(feed.length() == 0 ? "" : ",").append(ContentServer.culture(culture, "1"));
            }
            server.put("cultures.json", "{\"cultures\":[" + feed + "]}");
        }
        // Slot 2 marks that the callback ran, since a call with neither result nor error leaves
        // slots 0 and 1 null.
        Object[] answer = new Object[3];
        Culture.checkForUpdates(country, (obj, error) -> {
            answer[0] = obj;
            answer[1] = error;
            answer[2] = true;
        });
        waitFor(() -> answer[2] != null);
        return answer;
    }

    private static String chosen(Object[] answer) {
        assertNull(answer[1]);
        return ((JsonObject) answer[0]).get("culture").getAsString();
    }

    private static JsonObject coverJson(int id, Integer atl) {
        JsonObject cover = (JsonObject) new JsonParser().parse(ContentServer.cover(id, "Cover", atl));
        // Short relative names replace the server URLs so the chosen address can be compared
        // directly.
        cover.add("url", new JsonParser().parse("{\"ipad\":\"ipad.zip\",\"iphone\":\"iphone.zip\"}"));
        return cover;
    }
}
