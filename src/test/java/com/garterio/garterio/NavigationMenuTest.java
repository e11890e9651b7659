/*
 * Tests MainActivity's navigation drawer. Menu titles are read from the RecyclerView and change
 * with the scanner mode and with whether a cover is selected. Link items must launch ACTION_VIEW
 * intents whose URL follows the selected cover or the culture default. A second test walks the
 * back stack: module, module, scanner, then leaving the activity.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.wikitude.architect.ArchitectView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NavigationMenuTest extends AppTest {

    @Test
    public void itemsFollowLocationAndScannerAndOpenTheirPages() throws Exception {
        try (ContentServer server = new ContentServer()) {
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":[]}", new HashMap<>());
            MainActivity main = startMain();
            // Brochure mode with cover 1 selected gives seven items, including Change brochure.
            assertEquals(Arrays.asList("Brochure scanner", "Advert scanner", "QR code scanner", "Change brochure",
                    "Privacy policy", "Website", "Introduction"), titles(main));

            // While a cover is selected, Website opens that cover's own address.
            assertBrowser(main, "Website", "https://site.example/cover1");
            Fragment scanner = container(main);
            // Change brochure clears the selection but keeps the same scanner instance. The
            // scanner re-sends the cover targets, and both links fall back to the culture's
            // default addresses.
            clickMenu(main, "Change brochure");
            assertNull(Cover.coverSelected);
            assertSame(scanner, container(main));
            List<String> calls = ((ArchitectView) main.findViewById(R.id.architectView)).getJavascriptCalls();
            assertTrue(calls.get(calls.size() - 1).contains("\"type\":\"cover\""));
            assertBrowser(main, "Website", "https://site.example/default");
            assertBrowser(main, "Privacy policy", "https://privacy.example/default");

            // With location stored as CH, switching to the advert scanner gives eight items:
            // Change advert takes the place of Change brochure, and Change language appears.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("location", "CH").apply();
            clickMenu(main, "Advert scanner");
            // The advert scanner is a new fragment instance, not the brochure one reused, and the
            // current culture now has isAtl set.
            waitFor(() -> container(main) != scanner && container(main) instanceof ExperienceScannerFragment);
            assertTrue(Culture.getCurrentCulture().isAtl);
            assertEquals("Advert scanner", title(main));
            assertEquals(Arrays.asList("Brochure scanner", "Advert scanner", "QR code scanner", "Change advert",
                    "Change language", "Privacy policy", "Website", "Introduction"), titles(main));

            Fragment advertScanner = container(main);
            // Switching back likewise replaces the fragment and clears isAtl.
            clickMenu(main, "Brochure scanner");
            waitFor(() -> container(main) != advertScanner && container(main) instanceof ExperienceScannerFragment);
            assertFalse(Culture.getCurrentCulture().isAtl);
            assertEquals("Brochure scanner", title(main));
        }
    }

    @Test
    public void backWalksThroughModulesAndActionsThenLeaves() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("one.png", ContentServer.png(40, 30, Color.RED));
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":10,\"type\":\"image\",\"title\":\"One\",\"images\":[{\"url\":\"one.png\"}]},"
                    + "{\"id\":11,\"type\":\"image\",\"title\":\"Two\",\"images\":[{\"url\":\"one.png\"}]}]}", files);
            MainActivity main = startMain();
            PhotoGalleryFragment first = open(main, 10, PhotoGalleryFragment.class);
            // Opens module 11 from the menu fragment on top of module 10.
            main.navigationMenuFragment.openContentModule(Module.getModuleById(11), true, true, null);
            waitFor(() -> container(main) != first);

            // The first back returns the very same module-10 instance, so it is restored from the
            // back stack and not rebuilt.
            main.onBackPressed();
            assertSame(first, container(main));
            // The second back reaches the scanner with the activity still alive; only the third
            // back finishes it.
            main.onBackPressed();
            waitFor(() -> container(main) instanceof ExperienceScannerFragment);
            assertFalse(main.isFinishing());
            main.onBackPressed();
            assertTrue(main.isFinishing());
        }
    }

    private static Fragment container(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String title(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Clicks the item and expects the next started activity to be an ACTION_VIEW intent for
     * exactly that URL.
     */
    private static void assertBrowser(MainActivity main, String item, String url) {
        clickMenu(main, item);
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * RecyclerView binds view holders only for rows on screen. Each position is therefore scrolled
     * to and waited for before its title is read. The list is then put back at its top.
     */
    private static List<String> titles(MainActivity main) throws Exception {
        RecyclerView menu = main.findViewById(R.id.drawerList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            int position = i;
            menu.scrollToPosition(position);
            waitFor(() -> menu.findViewHolderForAdapterPosition(position) != null);
            titles.add(((TextView) menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtItemTitle)).getText().toString());
        }
        menu.scrollToPosition(0);
        waitFor(() -> menu.findViewHolderForAdapterPosition(0) != null);
        return titles;
    }
}
