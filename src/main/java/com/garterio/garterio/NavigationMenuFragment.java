/*
 * Drives the side drawer menu and the main content area of MainActivity. onCreateView builds the
 * menu adapter, creates the action history and shows the experience scanner. Menu taps arrive in
 * navigationItemSelected, which swaps the fragment in R.id.container, opens browser or tutorial
 * intents, and records actions in stackActions. popBack is called by the activity on back press
 * and chooses between resetting the replay, popping the fragment back stack, replaying the action
 * history and finishing. openContentModule maps a module's type string to a fragment, and the QR
 * hint alternates between shown and hidden on two handler callbacks until stopQrCodeHint cancels
 * them.
 */
package com.garterio.garterio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.garterio.garterio.adapter.NavigationMenuAdapter;
import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.NavigationItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Fragment model for the side menu
 */
public class NavigationMenuFragment extends Fragment implements NavigationMenuCallback {
    
    /**
     * Set in onAttach; most methods here dereference it, so they must not run before the fragment
     * is attached to a MainActivity.
     */
    private MainActivity activity;
    private TextView txtMenu;
    /**
     * Replaced on each reloadMenu call, so a selection made on an earlier adapter is lost and
     * callers select the index again afterwards.
     */
    private NavigationMenuAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * This pair and the show pair below hold the latest pending steps of the QR hint loop so
     * stopQrCodeHint can cancel them; each stays null until the hint is first shown or hidden.
     */
    private Runnable hideRunnable;
    private Handler hideHandler;
    private Runnable showRunnable;
    private Handler showHandler;

    /**
     * Listener handed in by openContentModule on an animated open; it is only registered with the
     * fragment manager on the next popBack call, which then clears this field.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    //Keeps track of previous actions, used for back button functionality
    private Queue<String> stackActions;

    /* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException under any other activity; the reference is needed for
		// the drawer, toolbar, hint and replay calls.
		this.activity = (MainActivity) activity;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_drawer_list, container, false);
	    //recyclerView creation
	    recyclerView = (RecyclerView)view.findViewById(R.id.drawerList);
	    LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());
	    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
	    recyclerView.setLayoutManager(layoutManager);
	    txtMenu = (TextView) view.findViewById(R.id.txtItemTitle);
	    //menu reconstruction
	    reloadMenu();
	    // Must be created before openExperienceScanner, which clears and fills it; moving this
	    // below that call would throw a NullPointerException.
	    stackActions = new LinkedList<String>();
	    //first action done (opening experience scanner)
	    openExperienceScanner();

	    return view;
	}

    /**
     * Close the side menu
     */
	public void close(){
        activity.mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

    /**
     * Called by the parent activity when back button has been pressed
     * Clear the fragment backstack or any other globles managed in global collections
     */
    public void popBack(){
        // The stored listener is registered before the pops below so it hears this back-stack
        // change; clearing the field stops a later back press from registering it again.
        if(this.backStackChangedListener != null){
            activity.getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
            this.backStackChangedListener = null;
        }

        // While replay is shown, back either steps one fragment back or, at the first entry,
        // resets to the scanner for the current mode.
        if(activity.isReplayVisible()){
            if(activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                // popBackStackImmediate runs synchronously, so findFragmentById already returns
                // the fragment now on top, which is resumed by hand.
                activity.getSupportFragmentManager().popBackStackImmediate();
                activity.getSupportFragmentManager().findFragmentById(R.id.container).onResume();
            }
            else {
                FragmentManager fm = activity.getSupportFragmentManager();
                // popBackStack is asynchronous, so the count stays fixed during the loop and one
                // pop is queued per entry; with one entry, one pop is queued.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                // isAtl picks the mode: true returns to the advert scanner at menu index 1,
                // otherwise to the experience scanner at index 0.
                if (Culture.getCurrentCulture() != null && Culture.getCurrentCulture().isAtl) {
                    navigationItemSelected("advert_scanner", 1);
                } else navigationItemSelected("experience_scanner", 0);
            }
        }
        else if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStackImmediate();
            // A ModuleFragment revealed by the pop is told through onPopStackBack that it is on
            // top again.
            if(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ModuleFragment){
                ((ModuleFragment)activity.getSupportFragmentManager().findFragmentById(R.id.container)).onPopStackBack();
            }
        }
        else if(this.stackActions.size() > 0) {

            // Back on a scanner screen with no back-stack entries finishes the activity rather
            // than replaying history.
            if(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExperienceScannerFragment){
                activity.finish();
            } else {
                // remove takes the head of the queue, the oldest action kept. Example: history
                // [experience_scanner, qr_code_scanner] yields experience_scanner, and navigating
                // to it clears the history and stores only that action.
                String lastAction = this.stackActions.remove();
                int index = NavigationItem.getIndexOfAction(activity, lastAction);
                // A negative index means the action is not in the current menu, so the activity
                // finishes instead.
                if (index >= 0) {
                    this.navigationItemSelected(lastAction, index);
                    adapter.selectIndex(index);
                } else {
                    activity.finish();
                }
            }
        }
        else {
            activity.finish();
        }

    }

    /**
     * Called by the parent activity when a menu item has been selected and performs accordingly with required action
     * @param action {@link NavigationItem} action
     * @param index selected index in the recycler view
     */
	@Override
	public void navigationItemSelected(String action, int index) {
        // The QR hint is hidden and its pending show and hide callbacks are cancelled on every menu
        // choice, so the loop started by showQrCodeHint() stops when the screen changes.
        stopQrCodeHint();
        // Any menu choice drops the chain of opened modules that openContentModule builds up.
        Module.modulesSelected.clear();
        activity.showReplay(false);

		if(action.equals("experience_scanner") || action.equals("advert_scanner")){
            if(action.equals("advert_scanner")){
                Culture.getCurrentCulture().isAtl = true;
                // The cover is cleared on entering advert mode so a cover chosen earlier no longer
                // feeds the website action.
                Cover.coverSelected = null;
            }else{
                Culture.getCurrentCulture().isAtl = false;
            }
            // The menu is rebuilt because its items can depend on the isAtl flag that was just
            // changed, and the history restarts with only this scanner action. The new adapter
            // is given the chosen index again.
            this.reloadMenu();
            // selectIndex is called after reloadMenu because the rebuilt adapter starts without
            // the selection.
            adapter.selectIndex(index);
            this.stackActions.clear();
            this.stackActions.add(action);
            this.close();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The scanner replaces the container content without a back-stack entry, so back
            // afterwards falls through to stackActions.
            fragmentManager.beginTransaction().replace(R.id.container, new ExperienceScannerFragment()).commit();
		}
        else if(action.equals("qr_code_scanner")){
            this.stackActions.add("qr_code_scanner");
            this.close();
            activity.setVisibleBackButton(true);
            activity.setToolbarTitle(getString(R.string.qr_code_scanner));
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            BarcodeFragment barcodeFragment = new BarcodeFragment();
            barcodeFragment.setScanResultHandler(new IScanResultHandler() {
                @Override
                public void scanResult(ScanResult rawResult) {
                    // The scanned text is trimmed and parsed as a URI; only http and https links
                    // open a browser, and any other content, including text with no scheme, is
                    // ignored.
                    Uri uri = Uri.parse(rawResult.getParsedResult().toString().trim());
                    String scheme = uri.getScheme();
                    if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                        return;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    activity.startActivity(browserIntent);
                }
            });
            fragmentManager.beginTransaction().replace(R.id.container, barcodeFragment).commit();
            // Starts the hint cycle: shown 5 seconds, hidden 15, repeating until a menu choice or
            // onDestroyView calls stopQrCodeHint.
            showQrCodeHint();
            // Asks the activity to rebuild its options menu for the new screen.
            activity.invalidateOptionsMenu();
        }
        else if(action.equals("switch_brochure") ||
                action.equals("switch_advert")){
            this.close();
            // Switching returns the highlight to the first menu item and clears the chosen cover;
            // a scanner already shown is restarted in place rather than recreated.
            adapter.selectIndex(0);
            Cover.coverSelected = null;
            if(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExperienceScannerFragment) {
                ExperienceScannerFragment scannerFragment = (ExperienceScannerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
                scannerFragment.showHint();
                scannerFragment.startScan();
            }else{
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.container, new ExperienceScannerFragment()).commit();
            }
        }
        else if(action.equals("change_language")){
            this.stackActions.add("change_language");
            this.close();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, new ChangeLanguageFragment()).commit();
        }
        else if(action.equals("privacy_policy")){
            // Opened outside the app; the drawer, history and container are left as they are.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Culture.getCurrentCulture().privacyPolicy));
            activity.startActivity(browserIntent);
        }
        else if(action.equals("toyota_website")){
            String url = Culture.getCurrentCulture().toyotaWebsite;
            // A selected cover's own site takes precedence over the culture's site.
            if (Cover.coverSelected != null) {
                url = Cover.coverSelected.toyotaWebsite;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }
        else if(action.equals("explore_introduction")){
            Intent intent = new Intent(activity, TutorialActivity.class);
            // NEW_TASK with CLEAR_TASK clears this task before the tutorial starts, and finish
            // ends this activity as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            activity.finish();
        }
	}

    /**
     * Open experience scanner as default action of this fragment
     */
    public void openExperienceScanner(){
        // Needs adapter and stackActions to exist, so it must come after reloadMenu and the
        // history setup in onCreateView.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, new ExperienceScannerFragment()).commit();

        this.stackActions.clear();
        this.stackActions.add("experience_scanner");
        adapter.selectIndex(0);
    }

    /**
     * Open advert scanner as default action of this fragment
     */
    public void openAdvertScanner() {
        // Unlike the menu path, this leaves the culture's isAtl flag unchanged; it only clears the
        // cover, records the advert action and highlights index 1.
        Cover.coverSelected = null;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, new ExperienceScannerFragment()).commit();

        this.stackActions.clear();
        this.stackActions.add("advert_scanner");
        adapter.selectIndex(1);
    }
	
	/**
	 * This and the advert variant below only move the menu highlight; content and history are
	 * untouched.
	 */
	public void selectNavigationIndexForExperienceScanner() {
		adapter.selectIndex(0);
	}

    public void selectNavigationIndexForAdvertScanner() {
        adapter.selectIndex(1);
    }

    /**
     * Return {@link Boolean} value to check if current selected index is experience or advert scanner
     * @return boolean
     */
    public boolean isInExperienceScanner() {

        // Both actions are looked up in the current menu and compared with the highlighted row, so
        // the answer follows the highlight, not the fragment in the container.
        int experienceScannerIndex = NavigationItem.getIndexOfAction(activity, "experience_scanner");
        int advertScannerIndex = NavigationItem.getIndexOfAction(activity, "advert_scanner");

        return adapter.getSelectedIndex() == experienceScannerIndex || advertScannerIndex == adapter.getSelectedIndex();
    }

    /**
     * Reload side menu recyclerView
     */
	public void reloadMenu() {
		// Items are fetched anew, so changes in the data they depend on show only after this call.
		List<NavigationItem> navigationItems = NavigationItem.getNavigation(activity.getApplicationContext());
		adapter = new NavigationMenuAdapter(navigationItems, this);
		recyclerView.setAdapter(adapter);
		txtMenu.setText(this.getString(R.string.menu));
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending hint callbacks so none fires after the view is gone.
        stopQrCodeHint();
    }

    private void stopQrCodeHint() {
        // The hint is hidden even if it is not showing; the handlers below are null until the hint
        // has been shown or hidden once.
        activity.hideHintText(activity.getString(R.string.qr_code_hint));
        if(hideHandler != null) {
            hideHandler.removeCallbacks(hideRunnable);
        }
        if(showHandler != null) {
            showHandler.removeCallbacks(showRunnable);
        }
    }

    public void openContentModule(Module module, boolean saveState, boolean withAnimations,
    		FragmentManager.OnBackStackChangedListener backStackChangedListener) {
        // -1 clears the menu highlight, since a module is not a menu item.
        adapter.selectIndex(-1);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // PanoramicViewFragment reads the last entry here to build file paths, so the push has to
        // precede the transaction; the list is cleared on the next menu choice.
        Module.modulesSelected.add(module);
        Fragment moduleFragment;

        // Stays -1 for an unknown type string, which falls to the default case below and shows an
        // empty Fragment.
        int moduleType=-1;

        // Map the module type name to its content type index
        switch (module.type) {
            case "configurator":
                moduleType = 0;
                break;
            case "configuratorNoSpots":
                moduleType = 1;
                break;
            case "configuratorZoom":
                moduleType = 2;
                break;
            case "image":
                moduleType = 3;
                break;
            case "video":
                moduleType = 4;
                break;
            case "text":
                moduleType = 5;
                break;
            case "textWithoutBars":
                moduleType = 6;
                break;
            case "spinnerParallax":
                moduleType = 8;
                break;
            case "spinner":
                moduleType = 7;
                break;
            case "panoramic":
                moduleType = 9;
                break;
            case "timeline":
                moduleType = 10;
                break;
            case "cinemagraph":
                moduleType = 11;
                break;
            case "rubber":
                moduleType = 12;
                break;
            case "videoSelector":
                moduleType = 13;
                break;
            case "video-selector":
                moduleType = 14;
                break;
        }

        // Several codes share a fragment: 0 to 2 open CarConfiguratorFragment, 7 and 8
        // SpinningWheelFragment, 13 and 14 VideoSelectorFragment, and 5 and 6 differ only in the
        // hideBottomBars argument.
        switch (moduleType) {
            case 0:
            case 1:
            case 2:
                moduleFragment = new CarConfiguratorFragment();
                break;
            case 3:
                moduleFragment = new PhotoGalleryFragment();
                break;
            case 4:
                moduleFragment = new VideoPlayerFragment();
                break;
            case 5:
                moduleFragment = new ImageTextFragment();
                break;
            case 6:
                moduleFragment = new ImageTextFragment();
                Bundle args = new Bundle();
                args.putBoolean("hideBottomBars", true);
                moduleFragment.setArguments(args);
                break;
            case 8:
            case 7:
                moduleFragment = new SpinningWheelFragment();
                break;
            case 9:
                moduleFragment = new PanoramicViewFragment();
                break;
            case 10:
                moduleFragment = new TimelineFragment();
                break;
            case 11:
                moduleFragment = new CinemagraphFragment();
                break;
             case 12:
                moduleFragment = new RubberFragment();
                break;
            case 13:
            case 14:
                moduleFragment = new VideoSelectorFragment();
                break;
            default:
                moduleFragment = new Fragment();
        }

        // With saveState the module is added over the current fragment with a back-stack entry, so
        // back reveals the old one; without it the current fragment is replaced and no entry is
        // recorded. Example: openHotspot passes true for both, so the panorama stays underneath.
        if(withAnimations) {
            if (saveState) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .addToBackStack(null).add(R.id.container, moduleFragment).commit();
            } else {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.container, moduleFragment).commit();
            }
            // The listener is kept only on the animated path, and a null one leaves any listener
            // stored earlier in place.
            if (backStackChangedListener != null) {
                this.backStackChangedListener = backStackChangedListener;
            }
        }else{
            // Without animations the module is always added with a back-stack entry; saveState and
            // the listener are ignored.
            fragmentManager.beginTransaction().addToBackStack(null).add(R.id.container, moduleFragment).commit();
        }
    }

    public void showQrCodeHint(){
        activity.showHintText(activity.getString(R.string.qr_code_hint));
        int interval = 5000; // 5 Seconds
        // A new handler and runnable replace the fields on each call, so only the latest posted
        // step can be cancelled; with hideQrCodeHint this gives a 20-second cycle.
        hideHandler = new Handler();
        hideRunnable = new Runnable(){
            public void run() {
                hideQrCodeHint();
            }
        };
        hideHandler.postDelayed(hideRunnable, interval);
    }

    public void hideQrCodeHint(){
        activity.hideHintText(activity.getString(R.string.qr_code_hint));
        // Posts the next show after 15 seconds; showQrCodeHint then schedules the next hide, so
        // the two methods call each other until stopQrCodeHint removes the pending one.
        int interval = 15000; // 15 Seconds
        showHandler = new Handler();
        showRunnable = new Runnable(){
            public void run() {
                showQrCodeHint();
            }
        };
        showHandler.postDelayed(showRunnable, interval);
    }
}
