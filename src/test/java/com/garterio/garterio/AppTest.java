package com.garterio.garterio;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.DatabaseHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: installs content the way the app does (a culture, a cover and the
 * modules that Module.updateModules unpacks from the cover's zip), opens MainActivity, and after
 * each test clears the static state that one app process keeps for its whole life.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Imports the culture "default" with the cover, and downloads the cover's modules. */
    protected static Cover installCover(ContentServer server, String coverJson, String config, Map<String, byte[]> files) throws Exception {
        server.put("default.wtc", "wtc");
        Culture.update((JsonObject) new JsonParser().parse(ContentServer.culture("default", "1", coverJson)), (downloaded, total) -> { }, ContentServer.callback());
        // Waits for the import's callback before the database is read.
        ContentServer.waitForCallback();
        Cover cover = Cover.getCoversFromDatabase().get(0);
        // This adds to the caller's map.
        files.put("config.json", config.getBytes());
        // The zip name uses the id the database gave the cover, so it can only be served after the
        // import.
        server.files.put("cover" + cover.id + ".zip", ContentServer.zip(files));
        Module.updateModules(cover, (downloaded, total) -> { }, ContentServer.callback());
        ContentServer.waitForCallback();
        // Filled as MainActivity.onCreate does.
        Cover.covers = Cover.getCoversFromDatabase();
        Cover.coverSelected = cover;
        return cover;
    }

    /** MainActivity as the update's success button opens it, with the scanner in place. */
    protected static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scanner arrives through a queued transaction, so the test waits for it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExperienceScannerFragment);
        return main;
    }

    /** Opens the module as a recognised page does. */
    protected static <T extends Fragment> T open(MainActivity main, int moduleId, Class<T> type) throws Exception {
        main.navigationMenuFragment.openContentModule(Module.getModuleById(moduleId), false, true, null);
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** Taps the side menu's row with that title, as a user does. */
    protected static void clickMenu(MainActivity main, String title) {
        RecyclerView menu = main.findViewById(R.id.drawerList);
        // Only rows laid out as children are searched, so rows scrolled off screen are not found.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i).findViewById(R.id.txtItemTitle)).getText().toString().equals(title)) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        fail("no menu item " + title);
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @After
    public void clearStaticState() throws Exception {
        // Reflection clears the database singleton, so the next test opens a fresh one.
        Field instance = DatabaseHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Culture.cultureSelected = null;
        Cover.covers = null;
        Cover.coverSelected = null;
        Module.modules = null;
        // Cleared rather than set to null, since callers use it without a null check.
        Module.modulesSelected.clear();
    }
}
