package com.garterio.garterio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.wikitude.architect.ArchitectView;
import com.wikitude.architect.StartupConfiguration;

import java.util.ArrayList;

public class ExperienceScannerFragment extends Fragment {

    /**
     * Assigned in onAttach, which runs before onCreate, so onCreate can already call
     * clearBackStack on it.
     */
    private MainActivity activity;

    private ArchitectView architectView;

    /**
     * Only the first AR event is handled until startScan resets this flag; once set, it also stops
     * the hint show/hide cycle.
     */
    private boolean enteredInArWorld;

    /**
     * The show handler and runnable are kept so a pending hide can be cancelled before re-posting
     * and when the view is destroyed.
     */
    private Handler showHandler;

    private Runnable showRunnable;

    /**
     * The hide handler and runnable work the same way for the delayed re-show of the hint.
     */
    private Handler hideHandler;

    private Runnable hideRunnable;

    /**
     * Request code for UpdateActivity; onActivityResult acts only on this code.
     */
    private static int DOWNLOAD_ACTIVITY = 100;

    /**
     * Set by loadModules and used only as the analytics label for the download event.
     */
    private Cover coverDetected;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_experience_scanner,container,false);

        architectView = (ArchitectView) rootView.findViewById( R.id.architectView );

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enteredInArWorld = false;
        activity.clearBackStack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The startup configuration is built from the license key string resource, with the
        // device's supported features passed as a format argument to getString.
        final StartupConfiguration config = new StartupConfiguration(activity.getString(R.string.wikitude_license_key, com.wikitude.architect.ArchitectView.getSupportedFeaturesForDevice( this.activity ) ) );

        try {
            // With no ArchitectView in the layout, setup is skipped and every later lifecycle call
            // is skipped too.
            if (this.architectView != null) {
                this.architectView.onCreate(config);
                this.architectView.onPostCreate();
                // Returning true tells the SDK the URL was consumed; every URL is forwarded to
                // urlInvoked.
                this.architectView.registerUrlListener(new ArchitectView.ArchitectUrlListener() {
                    @Override
                    public boolean urlWasInvoked(String url) {
                        urlInvoked(url);
                        return true;
                    }
                });

                // The page is read from the app's files directory, and its name includes the
                // module version resource, e.g. index_3.html when that resource is "3".
                final String path = "file://" + ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/index_" + activity.getString(R.string.ar_module_version) + ".html";
                this.architectView.load(path);

                Log.i("Wikitude SDK Version",this.architectView.getSdkVersion());

                // The hint cycle starts first, then startScan pushes the recognition targets into
                // the loaded page.
                showHint();
                startScan();

            }
        } catch (RuntimeException rex ) {
            rex.printStackTrace();
            this.architectView = null;
            Toast.makeText(activity, getString(R.string.no_camera_access), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            this.architectView = null;
            Toast.makeText(activity, getString(R.string.no_camera_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With a cover selected, that cover's modules are read from the database into the static
     * Module.modules and sent as module JSON; otherwise the cover JSON is sent. The JSON sits
     * between single quotes in the JavaScript call, so it must not contain an unescaped single
     * quote.
     */
    public void startScan() {
        enteredInArWorld = false;
        if (Culture.getCurrentCulture().isAtl)
            activity.navigationMenuFragment.selectNavigationIndexForAdvertScanner();
        else
            activity.navigationMenuFragment.selectNavigationIndexForExperienceScanner();

        String json = "";
        if (Cover.coverSelected != null) {
            Module.modules = Module.getModulesFromDatabase(Cover.coverSelected);
            json = Module.makeJsonStringToWikitude();
        } else
            json = Cover.makeJsonStringToWikitude();

        if (this.architectView != null)
            this.architectView.callJavascript("create('" + json + "');");

    }

    public void urlInvoked(final String url) {
        try {
            if ( !this.enteredInArWorld && url.startsWith( "architectsdk://eventFromARWorld" ) ) {
                enteredInArWorld = true;
                Uri uri = Uri.parse(url);
                final int id = Integer.parseInt(uri.getQueryParameter("id"));
                String type = uri.getQueryParameter("type");

                if (type != null && type.toLowerCase().equals("cover")) {

                    if (Cover.getCoverById(id) != null)
                        loadModules(Cover.getCoverById(id));

                } else {

                    openModule(id);

                }
                }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no module has this id. It reads Cover.coverSelected.title, so a cover must
     * be selected, and for an ATL cover it clears the selection before opening the module.
     */
    private void openModule(int id) {
        if (Module.getModuleById(id) != null) {
            ToyotaExploreApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("behaviour").setAction("brochure_section_entered").setLabel(Cover.coverSelected.title+"_"+Module.getModuleById(id).title).build());
            if (Cover.coverSelected.isAtl())
                Cover.coverSelected = null;
            activity.hideHintText("");
            activity.navigationMenuFragment.openContentModule(Module.getModuleById(id), false, true, null);
        }
    }

    /**
     * The toolbar title and navigation index follow the culture's isAtl flag; exceptions are
     * swallowed so resume always completes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.architectView != null)
                this.architectView.onResume();

            activity.setVisibleBackButton(false);
            if (Culture.getCurrentCulture().isAtl) {
                activity.setToolbarTitle(getString(R.string.advert_scanner));
                activity.navigationMenuFragment.selectNavigationIndexForAdvertScanner();
            }
            else {
                activity.setToolbarTitle(getString(R.string.brochure_scanner));
                activity.navigationMenuFragment.selectNavigationIndexForExperienceScanner();
            }

            activity.invalidateOptionsMenu();
        } catch ( Exception ex ) {

        }
    }

    /**
     * coverExists is true only when the database already holds at least one module for the cover,
     * and only then is Module.modules replaced. The cover is passed to UpdateActivity as an extra,
     * and the result comes back in onActivityResult.
     */
    public void loadModules(Cover cover) {
        coverDetected = cover;
        boolean coverExists = false;
        ArrayList<Module> modules = Module.getModulesFromDatabase(cover);
        if (modules != null && modules.size() > 0) {
            Module.modules = modules;
            coverExists = true;
        }

        ToyotaExploreApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("behaviour").setAction("brochure_downloaded").setLabel(coverDetected.title).build());

        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra("coverToDownload", cover);
        intent.putExtra("coverExists", coverExists);
        startActivityForResult(intent, DOWNLOAD_ACTIVITY);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.architectView != null) {
            this.architectView.onPause();
        }
    }

    /**
     * The hint string is chosen in the same order as in showHint and hideHint, so the one on
     * screen is the one hidden. Both pending runnables are cancelled so neither calls into the
     * activity after the view is gone.
     */
    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();

            if (Cover.coverSelected != null)
                activity.hideHintText(activity.getString(R.string.experience_scanner_hint));
            else if (Culture.getCurrentCulture().isAtl)
                activity.hideHintText(activity.getString(R.string.scan_advert));
            else
                activity.hideHintText(activity.getString(R.string.scan_brochure));

            if(this.architectView!=null) {
                this.architectView.onDestroy();
                this.architectView = null;
            }

            if (hideHandler != null)
                hideHandler.removeCallbacks(hideRunnable);

            if (showHandler != null)
                showHandler.removeCallbacks(showRunnable);
        } catch ( Exception ex ) {

        }
    }

    /**
     * Destroys the AR view only if onDestroyView did not already set it to null, so it is never
     * destroyed twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if ( this.architectView != null ) {
                this.architectView.onDestroy();
                this.architectView = null;
            }
        } catch ( Exception ex ) {

        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if ( this.architectView != null )
            this.architectView.onLowMemory();
    }

    /**
     * Cancels any pending hide before posting a new one, so at most one hide timer is pending.
     */
    public void showHint() {
        if (!enteredInArWorld) {

            if (Cover.coverSelected != null)
                activity.showHintText(activity.getString(R.string.experience_scanner_hint));
            else if (Culture.getCurrentCulture().isAtl)
                activity.showHintText(activity.getString(R.string.scan_advert));
            else
                activity.showHintText(activity.getString(R.string.scan_brochure));

            // The hint stays visible for 5000 ms before hideHint runs.
            int DELAY = 5000;
            if (showHandler != null)
                showHandler.removeCallbacks(showRunnable);
            showHandler = new Handler();
            showRunnable = new Runnable() {
                @Override
                public void run() {
                    hideHint();
                }
            };
            showHandler.postDelayed(showRunnable, DELAY);
        }
    }

    public void hideHint() {

        if (Cover.coverSelected != null)
            activity.hideHintText(activity.getString(R.string.experience_scanner_hint));
        else if (Culture.getCurrentCulture().isAtl)
            activity.hideHintText(activity.getString(R.string.scan_advert));
        else
            activity.hideHintText(activity.getString(R.string.scan_brochure));

        // After 15000 ms hidden, the hint is shown again; the cycle ends once an AR event has set
        // enteredInArWorld.
        if (!enteredInArWorld) {
            int DELAY = 15000;
            if (hideHandler != null)
                hideHandler.removeCallbacks(hideRunnable);
            hideHandler = new Handler();
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    showHint();
                }
            };
            hideHandler.postDelayed(hideRunnable, DELAY);
        }
    }

    /**
     * After a successful download, an ATL cover opens its module with id atl directly; any other
     * cover restarts the scan with its modules. Cover.coverSelected is read without a null check,
     * so it must be set when the download succeeds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DOWNLOAD_ACTIVITY && resultCode == Activity.RESULT_OK)
        {
            if (Cover.coverSelected.isAtl())
                openModule(Cover.coverSelected.atl);
            else {
                startScan();
                showHint();
            }
        }
    }

}
