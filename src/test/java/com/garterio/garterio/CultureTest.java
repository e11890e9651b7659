package com.garterio.garterio;

import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
            assertEquals("en-GB", chosen(check(server, "GB", "default", "GB", "en-GB", "fr-FR")));
            assertEquals("GB", chosen(check(server, "GB", "default", "GB", "fr-FR")));
            assertEquals("default", chosen(check(server, "GB", "fr-FR", "default", "DE")));
            assertNotNull(check(server, "GB", "fr-FR", "DE")[1]);
            server.files.clear();
            assertNotNull(check(server, "GB")[1]);
        }
    }

    @Test
    public void checkForUpdatesSendsAStoredCultureAgainOnlyWhenItsHashChanged() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Culture.createObject("en-GB", "1", "w.wtc", "", "https://privacy.example", "https://site.example");
            Object[] answer = check(server, "GB", "default", "en-GB");
            assertNull(answer[0]);
            assertNull(answer[1]);

            server.put("cultures.json", "{\"cultures\":[" + ContentServer.culture("en-GB", "2") + "]}");
            answer = check(server, "GB");
            assertEquals("en-GB", chosen(answer));
            assertTrue(Culture.getCulturesFromDatabase().isEmpty());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void coverFromJsonOnAPhoneScreen() {
        Cover cover = Cover.createObjectFromJson(coverJson(1, null));
        assertEquals("iphone.zip", cover.actionURL);
        assertFalse(cover.isAtl());
        assertTrue(Cover.createObjectFromJson(coverJson(2, 7)).isAtl());

        JsonObject untitled = coverJson(3, null);
        untitled.remove("title");
        assertNull(Cover.createObjectFromJson(untitled));
        assertEquals(2, Cover.getCoversFromDatabase().size());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp")
    public void coverFromJsonOnATabletScreen() {
        assertEquals("ipad.zip", Cover.createObjectFromJson(coverJson(1, null)).actionURL);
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
        cover.add("url", new JsonParser().parse("{\"ipad\":\"ipad.zip\",\"iphone\":\"iphone.zip\"}"));
        return cover;
    }
}
