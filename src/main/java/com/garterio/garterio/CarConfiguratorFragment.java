/*
 * Runs a car configurator screen. It reads the module's JSON parameters into option filters sorted
 * by position and into hotspot targets, then builds an image file name from the current key of
 * every filter. It shows that picture from the app's files directory and places over it the
 * hotspots whose match list contains the same combination. The bottom-bar and hotspot managers
 * call back through send and check: choosing an option sets its filter's key and redraws after a
 * short delay, and tapping a hotspot opens another module, with a zoom toward the spot for the
 * zoom type. loadData must run before either manager is built, because both receive the lists it
 * fills. One Handler carries every delayed step and is cleared when the view is destroyed.
 */
package com.garterio.garterio;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.BottomBarManager;
import com.garterio.garterio.util.CallbackInterface;
import com.garterio.garterio.util.HotspotManager;
import com.garterio.garterio.util.Item;
import com.garterio.garterio.util.ItemsFilter;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Target;
import com.garterio.garterio.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the state that all methods share: the filters, whose currentKey values decide which
 * picture is shown, and the hotspot list, both filled once by loadData.
 */
public class CarConfiguratorFragment extends ModuleFragment implements CallbackInterface, BottomBarManager.CallbackCheckCombination {

    /**
     * Path segment from "base_url", joined after module.baseUrl and a slash; the filter keys are
     * appended to it directly, so it acts as the file name prefix.
     */
    private String baseRelativeUrlImage;
    /**
     * Suffix from "image_extension", appended as is after the keys, so it carries its own dot,
     * e.g. ".png".
     */
    private String imageExtension;

    private ImageView imgPicture;
    private TextView txtHint;
    private RelativeLayout containerHintCenter;

    private BottomBarManager bottomBarManager;
    private HotspotManager hotspotManager;
    /**
     * Every hotspot from the config; updateHotspotView hands the manager only the subset matching
     * the current combination.
     */
    private ArrayList<Target> hotspots;
    /**
     * Sorted by position; this order fixes the order of keys in every image name, and the entry at
     * index 0 is skipped by the reset loop in setDefaultOrFirstOption.
     */
    private ArrayList<ItemsFilter> filters;
    /**
     * Last filter chosen through send; setDefaultOrFirstOption compares names against it to leave
     * that filter out of its search.
     */
    private ItemsFilter filterSelected;
    /**
     * Written by loadData, where it ends as the default option of the last filter in JSON order
     * that has one, and by send for each chosen option.
     */
    private Item optionSelected;
    /**
     * Path and bitmap of the picture last shown; the bitmap is what save and share pass to the
     * media store.
     */
    private String combinatedImagePath;
    private Bitmap combinatedImage;
    /**
     * Set when a hotspot opens another module and cleared on resume; it decides which teardown
     * onDestroyView runs.
     */
    private boolean isToOpenModule;
    /**
     * Derived from module.type in onCreateView: "configuratornospots" turns both off,
     * "configuratorzoom" turns both on, and any other type shows hotspots without zoom.
     */
    private boolean showHotspots, showAnimations;
    /**
     * Runs the delayed hint, zoom and redraw steps; cleared when the view is destroyed.
     */
    private final Handler handler = new Handler();

    // All the options are found in the Module.parameters attribute. In the parameters we have
    // a base Url (module.baseUrl + baseRelativeUrl), several hotspots with their x,y and
    // the modules to open, but also the separate ItemsFilter objects and Items of each filter,
    // having their current selected object updated during the usage of the module
    // We have several types of configurators (as parsed below):
    // configuratornospots - configurator with no spots
    // configuratorzoom - configurator with spots and animations to zoom in to the spots and then to
    // reveal the content
    // any other type - normal configurator with spots

    /*
      @config
      {
            "base_url": string.image, relative to module.baseUrl ex png/base
            "image_extension":string  eg. .png
            "parameters": jsonarray
                LIST{
                    "name": filter.name,
                    "default_key": filter.defaultKey,
                    "position": integer

                    "options":
                        LIST{
                            "name": item.buttonTitle,
                            "key": item.key,

                            optional
                            "button_background": string.image,
                            "title_color": string.hex
                        }
                }

           "hotspots":
                LIST{
                    "x": float,
                    "y": float,
                    "target": type_module_id(int)
                    "matches": STRING COMBINATIONS HERE
                }

           optional, for configuratorzoom
           "animDuration": int
           "zoomPercentage": int
        }
    */

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_car_configurator, container, false);

        txtHint = (TextView) rootView.findViewById(R.id.txtHint);
        containerHintCenter = (RelativeLayout) rootView.findViewById(R.id.containerHintCenter);

        imgPicture = (ImageView) rootView.findViewById(R.id.imgPicture);
        final ImageButton btnPrev = (ImageButton) rootView.findViewById(R.id.btnPrev);
        final ImageButton btnNext = (ImageButton) rootView.findViewById(R.id.btnNext);
        final ImageButton btnDisclaimer = (ImageButton) rootView.findViewById(R.id.btnDisclaimer);
        final ImageButton btnShare = (ImageButton) rootView.findViewById(R.id.btnShare);

        LinearLayout bottomBarTopContainer = (LinearLayout) rootView.findViewById(R.id.topScrollView);
        LinearLayout bottomBarBottomContainer = (LinearLayout) rootView.findViewById(R.id.bottomScrollView);
        RelativeLayout hotspotsView = (RelativeLayout) rootView.findViewById(R.id.hotspotsView);



        // Without a module nothing is parsed or wired, both flags stay false and the bare layout
        // is returned, so no hint is shown either.
        if (module != null) {

            if (module.type.equalsIgnoreCase("configuratornospots")) {
                showHotspots = false;
                showAnimations = false;
            } else if (module.type.equalsIgnoreCase("configuratorzoom")) {
                showHotspots = true;
                showAnimations = true;
            } else {
                showAnimations = false;
                showHotspots = true;
            }


            //Prepare Data before anything
            loadData();

            // Built after loadData because it receives the hotspots list; this fragment is passed
            // as its callback, and send opens any Target it is given.
            hotspotManager = new HotspotManager(activity, hotspotsView, imgPicture, hotspots, this);

            // Delegating buttons managing to bottom bar class
            bottomBarManager = new BottomBarManager(activity,
                    module,
                    bottomBarTopContainer,
                    bottomBarBottomContainer,
                    btnPrev,
                    btnNext,
                    filters,
                    this,
                    this);

            //Setting default values on entering the module
            bottomBarManager.loadTopData();

            // Each tap inflates a fresh info layout into a new dialog with a transparent window;
            // touches outside do not close it, so it ends through the close button or back.
            btnDisclaimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View dialoglayout = inflater.inflate(R.layout.info_car_configurator_layout, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final AlertDialog alertDialog = builder.create();

                    alertDialog.setView(dialoglayout);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ImageButton btnClose = (ImageButton) dialoglayout.findViewById(R.id.btnClose);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    // Immersive mode is restored on both cancel and dismiss, since the dialog can
                    // end either way.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ToyotaExploreApplication.getInstance().setImmersiveMode(activity);
                        }
                    });
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ToyotaExploreApplication.getInstance().setImmersiveMode(activity);
                        }
                    });

                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });

            // Sharing rebuilds the title from the current keys each time, so it always reflects
            // the latest choices.
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareConfig();
                }
            });

            //Fade in the picture
            imgPicture.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hint is shown only for types with hotspots, once the view exists, since showHint
        // animates containerHintCenter.
        if (showHotspots)
            showHint();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this fragment clears the flag set by openHotspot, so a later teardown takes
        // the normal path.
        isToOpenModule = false;
    }

    @Override
    public void onDestroyView() {
        // Drops every pending runnable (hint hide, zoomed navigation, delayed redraw) so none of
        // them touches views after they are gone.
        handler.removeCallbacksAndMessages(null);
        try {
            // While a hotspot module is opening, superOnDestroyView runs instead of the parent's
            // onDestroyView; any exception from either is caught and ignored.
            if (!isToOpenModule)
                super.onDestroyView();
            else
                superOnDestroyView();
        } catch (Exception e) {

        }
    }

    public void showHint() {
        // Shows the centre hint at once with a fade-in.
        containerHintCenter.setVisibility(View.VISIBLE);
        containerHintCenter.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        // The hint hides itself after 5000 ms, unless the view is destroyed first.
        final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                containerHintCenter.setVisibility(View.GONE);
                containerHintCenter.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            }
        };

        handler.postDelayed(hideRunnable, 5000);
    }

    /**
     * Every key read here is required, except the optional "button_background" and "title_color"
     * pair; a missing key makes Gson's get return null, and the following getAs call throws out of
     * onCreateView.
     */
    public void loadData() {

        // Loading general details about base url and filter-items list
        JsonParser parser = new JsonParser();
        JsonObject jsonObjectModuleParameters = (JsonObject) parser.parse(module.parameters);

        baseRelativeUrlImage = jsonObjectModuleParameters.get("base_url").getAsString();
        imageExtension = jsonObjectModuleParameters.get("image_extension").getAsString();

        hotspots = new ArrayList<Target>();
        // The hotspots array is looked up again on each pass; every entry needs x, y, target and a
        // matches array of combination strings.
        for (int indexHotspots = 0; indexHotspots < jsonObjectModuleParameters.get("hotspots").getAsJsonArray().size(); indexHotspots++) {
            JsonObject jsonHotspot = (JsonObject) jsonObjectModuleParameters.get("hotspots").getAsJsonArray().get(indexHotspots);

            Target target = new Target();
            target.x = jsonHotspot.get("x").getAsFloat();
            target.y = jsonHotspot.get("y").getAsFloat();
            target.targetModuleId = jsonHotspot.get("target").getAsInt();

            // Each match string must join option keys with "_" in filter position order, with no
            // leading "_", e.g. "red_w1", because that is the form updateHotspotView compares
            // against.
            JsonArray jsonMatch = jsonHotspot.get("matches").getAsJsonArray();

            for (int matchIndex = 0; matchIndex < jsonMatch.size(); matchIndex++) {
                target.matches.add(jsonMatch.get(matchIndex).getAsString());
            }

            hotspots.add(target);
        }

        // Loading filters (car-options) from json
        filters = new ArrayList<>();
        for (int indexFilters = 0; indexFilters < jsonObjectModuleParameters.get("parameters").getAsJsonArray().size(); indexFilters++) {

            JsonObject jsonFilter = (JsonObject) jsonObjectModuleParameters.get("parameters").getAsJsonArray().get(indexFilters);

            // Main filter attributes
            ItemsFilter filter = new ItemsFilter();
            filter.name = jsonFilter.get("name").getAsString();
            filter.position = jsonFilter.get("position").getAsInt();
            // currentKey starts at the default and then follows the user's choice, while
            // defaultKey stays fixed as the reset value for setDefaultOrFirstOption.
            filter.currentKey = jsonFilter.get("default_key").getAsString();
            filter.defaultKey = jsonFilter.get("default_key").getAsString();

            // Loading options in the filter
            for (int j = 0; j < jsonFilter.get("options").getAsJsonArray().size(); j++) {
                JsonObject jsonOption = (JsonObject) jsonFilter.get("options").getAsJsonArray().get(j);

                Item item = new Item();

                item.buttonTitle = jsonOption.get("name").getAsString();
                item.key = jsonOption.get("key").getAsString();
                // An option with a background image must also have a title colour; without a
                // background, both stay empty strings.
                if(jsonOption.has("button_background")) {
                    item.btnUrl = jsonOption.get("button_background").getAsString();
                    item.btnColor = jsonOption.get("title_color").getAsString();
                } else {
                    item.btnUrl = "";
                    item.btnColor = "";
                }
                // index is the option's position in its filter's JSON options array.
                item.index = j;
                item.filter = filter;

                // The option whose key equals the default is marked selected; if several options
                // share that key, the last one sets indexSelected.
                if (filter.currentKey.equals(item.key)) {
                    item.isSelected = true;
                    filter.indexSelected = j;
                    optionSelected = item;
                }

                filter.option.add(item);
            }
            filters.add(filter);
        }

        // Sort them based on position
        Collections.sort(filters, new Comparator<ItemsFilter>() {
            @Override
            public int compare(ItemsFilter itemsFilter, ItemsFilter t1) {
                // Sorts ascending by position; the sort is stable, so filters with equal positions
                // keep their JSON order, e.g. positions 2, 1, 2 give the second entry first, then
                // the first, then the third.
                return itemsFilter.position - t1.position;
            }
        });
    }

    /**
     * Checks whether a picture exists for the current combination with one option swapped in: the
     * item's key replaces the key of the filter with the same name, and every other filter keeps
     * its currentKey. A null item checks the current combination as is. E.g. color=red and
     * wheels=w1, base "png/base", extension ".png", item w2 gives
     * <filesDir>/<module.baseUrl>/png/base_red_w2.png.
     */
    public boolean checkCombination(Item item) {
        // Getting full Url based on : Module base url + extra-relative url
        // baseUrl = configModule.baseUrl + baseRelativeUrl
        String baseUrl = module.baseUrl + "/" + baseRelativeUrlImage;
        String imageDefaultUrl = "";


        for (int filterIndex = 0; filterIndex < filters.size(); filterIndex++) {
            ItemsFilter filter = filters.get(filterIndex);

            if (item != null && filter.name.equals(item.filter.name)) {
                imageDefaultUrl = imageDefaultUrl + "_" + item.key;
            } else {
                imageDefaultUrl = imageDefaultUrl + "_" + filter.currentKey;
            }
        }

        // Adding the _ (before every item separate with _ all over the name, even at the beginning) +
        // extension of image
        imageDefaultUrl = baseUrl + imageDefaultUrl + imageExtension;

        // Only the file's existence is tested; the image is not loaded.
        String path = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + imageDefaultUrl;
        File f = new File(path);

        return f.exists();
    }

    /**
     * Draws the picture built from every filter's currentKey, then the hotspots for that
     * combination; unlike checkCombination, it swaps in no option.
     */
    public void updateHotspotView() {

        // Getting full Url based on : Module base url + extra-relative url
        // baseUrl = configModule.baseUrl + baseRelativeUrl
        String baseUrl = module.baseUrl + "/" + baseRelativeUrlImage;
        String defaultItem = "";


        for (int filterIndex = 0; filterIndex < filters.size(); filterIndex++) {
            ItemsFilter filter = filters.get(filterIndex);

            defaultItem = defaultItem + "_" + filter.currentKey;
        }

        // Adding the _ (before every item separate with _ all over the name, even at the beginning) +
        // extension of image
        String imageDefaultUrl = baseUrl + defaultItem + imageExtension;

        String path = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + imageDefaultUrl;
        File f = new File(path);

        if (f.exists()) {
            // Kept so save and share can reuse the bitmap without rebuilding the name.
            combinatedImagePath = path;
            combinatedImage = Utils.loadBitmap(combinatedImagePath);
            imgPicture.setImageBitmap(combinatedImage);
        } else {
            // When the current combination has no image, the filters are reset and the view is
            // rebuilt through recursion. Each recursive call resets again and searches again, so
            // the recursion stops only when an image exists or setDefaultOrFirstOption returns
            // false. The hotspots are those of the picture shown: laid by the recursive call, or
            // kept when no picture was found.
            if (setDefaultOrFirstOption()) {
                updateHotspotView();
            }
            return;
        }
        // Drops the leading "_" so the string matches the "matches" entries of the hotspots, e.g.
        // "_red_w1" becomes "red_w1".
        String combination = defaultItem.substring(1); // we remove first _;

        // For the no-spots type the hotspot manager still exists, but it is never given hotspots.
        if (showHotspots)
            hotspotManager.loadHotspots(getHotspotForCombination(combination), path);
    }


    /*
    *   Resets every filter except the first one to its default option.
    *   If the resulting combination has no image, selects the first option
    *   of any filter other than the selected one that gives an existing image.
    *   Returns false if no such option is found.
    * */
    public boolean setDefaultOrFirstOption() {
        // Setting for each filter the default selected option
        for (int i = 1; i < filters.size(); i++) {
            // Starting at index 1 leaves the first filter in sort order on its current key, so
            // that choice survives the reset; the selected filter is reset too unless it is first.
            filters.get(i).currentKey = filters.get(i).defaultKey;

            // Based on it's key we set the selected Item inside each filter
            for (int j = 0; j < filters.get(i).option.size(); j++) {
                Item opt = filters.get(i).option.get(j);
                if (opt.key.equals(filters.get(i).currentKey)) {
                    opt.isSelected = true;
                    filters.get(i).indexSelected = j;
                } else {
                    opt.isSelected = false;
                }
            }
        }

        // Search step: each option of every filter except filterSelected, including the first
        // filter, is tried against the reset combination, and only the first option that gives an
        // existing file is taken. E.g. if color=blue with defaults wheels=w1 and interior=i1 has
        // no file, and wheels is selected, trying blue, red… then i1, i2… takes the first match.
        if (!checkCombination(null)) {
            boolean found = false;
            for (int i = 0; i < filters.size(); i++) {
                ItemsFilter filter = filters.get(i);

                if (filter.name.equals(filterSelected.name)) {
                    continue;
                }

                for (int j = 0; j < filter.option.size(); j++) {
                    Item opt = filter.option.get(j);
                    // Once found is true, later options in this and the following filters are only
                    // marked unselected, and checkCombination is not called for them.
                    if (!found && checkCombination(opt)) {
                        filter.currentKey = opt.key;
                        opt.isSelected = true;
                        filter.indexSelected = j;
                        found = true;
                    } else {
                        opt.isSelected = false;
                    }
                }
            }


            if (!found) {
                return false;

            }
        }

        // Also reached when the reset alone already gives an existing picture.
        return true;
    }

    /**
     * Uses an exact string match against each hotspot's list, so key order and case must agree;
     * returns a new list in config order, which is empty when nothing matches.
     */
    public ArrayList<Target> getHotspotForCombination(String combination) {
        ArrayList<Target> targetsToShow = new ArrayList<>();

        for (int i = 0; i < hotspots.size(); i++) {
            Target hotspot = hotspots.get(i);

            if (hotspot.matches.contains(combination))
                targetsToShow.add(hotspot);
        }

        return targetsToShow;
    }

    public void openHotspot(final Target target) {
        // Marks the coming teardown as a module switch for onDestroyView.
        isToOpenModule = true;
        if (showAnimations) {

            int animationTime;
            final JsonParser parser = new JsonParser();
            // Parameters are parsed again on each tap; animDuration defaults to 500 ms and
            // zoomPercentage to 70.
            final JsonObject jsonObjectModuleParameters = (JsonObject) parser.parse(module.parameters);

            if (jsonObjectModuleParameters.has("animDuration"))
                animationTime = jsonObjectModuleParameters.get("animDuration").getAsInt();
            else
                animationTime = 500;

            int zoomPercentage;
            if (jsonObjectModuleParameters.has("zoomPercentage"))
                zoomPercentage = jsonObjectModuleParameters.get("zoomPercentage").getAsInt();
            else
                zoomPercentage = 70;

            // Scale factor from the percentage, e.g. 70 gives 1 + 0.7 = 1.7, and 0 gives no zoom.
            final float zoomIn = 1 + (float) zoomPercentage / 100;

            hotspotManager.showHotspotsView(false);

            // The pivot uses the hotspot's x and y as absolute pixel positions inside imgPicture,
            // so the zoom closes in on the spot.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, zoomIn, 1, zoomIn,
                    Animation.ABSOLUTE, target.x, Animation.ABSOLUTE, target.y);

            // The zoom runs 200 ms longer than the delay before navigation, e.g. 700 ms against
            // 500, so the new module opens while the picture is still growing; fillAfter then
            // holds the zoomed frame.
            scaleAnimation.setDuration(animationTime + 200);
            scaleAnimation.setFillAfter(true);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The listener removes itself on its first call, so the restore runs once for
                    // each opened hotspot.
                    activity.navigationMenuFragment.openContentModule(Module.getModuleById(target.targetModuleId), true, true, new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                            hotspotManager.showHotspotsView(true);

                            // Reverse scale around the same pivot, from zoomIn back to 1 in 100
                            // ms, undoing the zoom that fillAfter held.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(zoomIn, 1, zoomIn, 1,
                                    Animation.ABSOLUTE, target.x, Animation.ABSOLUTE, target.y);

                            scaleAnimation.setDuration(100);
                            scaleAnimation.setFillAfter(true);

                            imgPicture.startAnimation(scaleAnimation);
                        }
                    });
                }
            };
            // Posted on the shared handler so onDestroyView can drop it if the view goes first.
            handler.postDelayed(runnable, animationTime);

            imgPicture.startAnimation(scaleAnimation);

        } else {
            // Without animations the module opens at once, and the listener only brings the
            // hotspot layer back.
            activity.navigationMenuFragment.openContentModule(Module.getModuleById(target.targetModuleId), true, true, new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                    hotspotManager.showHotspotsView(true);
                }
            });
        }
    }

    @Override
    public void send(Object object, Error error) {
        // Dispatches on the runtime type: a Target opens the hotspot, an ItemsFilter becomes
        // filterSelected and goes to loadBottomData, and anything else is cast to Item; a failed
        // cast or any other exception is printed and dropped.
        try {
            if (object instanceof Target) {
                openHotspot((Target) object);
            } else if (object instanceof ItemsFilter) {

                ItemsFilter filter = (ItemsFilter) object;
                filterSelected = filter;

                bottomBarManager.loadBottomData(filter);
            } else {

                Item item = (Item) object;
                optionSelected = item;
                // Only currentKey changes here; the picture follows when the delayed
                // updateHotspotView reads every filter's key.
                optionSelected.filter.currentKey = optionSelected.key;

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        updateHotspotView();
                    }
                };
                // The redraw waits 100 ms on the shared handler, and onDestroyView cancels it if
                // the view is destroyed in the meantime.
                handler.postDelayed(runnable, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean check(Object object, Error error) {
        // Only Item objects are checked against existing pictures; anything else returns false.
        if (object instanceof Item) {
            return checkCombination((Item) object);
        }
        return false;
    }

    /**
     * The title joins each filter's selected button titles with " | " and drops the last
     * separator, e.g. "Red | W1 | " becomes "Red | W1"; the description is the key string, such as
     * "_red_w1".
     */
    public void savePhotoToGallery() {
        String stringTitle = "", stringDescription = "";

        for (int filterIndex = 0; filterIndex < filters.size(); filterIndex++) {
            ItemsFilter filter = filters.get(filterIndex);

            stringDescription = stringDescription + "_" + filter.currentKey;

            for (int i = 0; i < filter.option.size(); i++) {
                Item item = filter.option.get(i);
                if (item.key.equals(filter.currentKey)) {
                    stringTitle = stringTitle + item.buttonTitle + " | ";
                }
            }

        }

        // Trimmed only when longer than one separator, so with no matching option the title stays
        // empty.
        if (stringTitle.length() > 3) {
            stringTitle = stringTitle.substring(0, stringTitle.length() - 3);
        }

        // Logged before the save, whether or not a picture exists; the label is the selected
        // cover's title, "_", then the option titles.
        ToyotaExploreApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("behaviour")
                .setAction("car_config_image_saved")
                .setLabel(Cover.coverSelected.title + "_" + stringTitle)
                .build());

        // Without a loaded picture nothing is written to the gallery.
        if (combinatedImage != null)
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), combinatedImage, stringDescription, stringTitle);
    }

    /**
     * Builds the same title and description as savePhotoToGallery, then sends the picture and the
     * title text through a chooser.
     */
    public void shareConfig() {
        String stringTitle = "", stringDescription = "";

        for (int filterIndex = 0; filterIndex < filters.size(); filterIndex++) {
            ItemsFilter filter = filters.get(filterIndex);

            stringDescription = stringDescription + "_" + filter.currentKey;

            for (int i = 0; i < filter.option.size(); i++) {
                Item item = filter.option.get(i);
                if (item.key.equals(filter.currentKey)) {
                    stringTitle = stringTitle + item.buttonTitle + " | ";
                }
            }

        }

        if (stringTitle.length() > 3) {
            stringTitle = stringTitle.substring(0, stringTitle.length() - 3);
        }


        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        // insertImage adds a copy to the gallery on every share. It returns null when there is no
        // picture yet or the insert fails, and then the text is shared alone.
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), combinatedImage, stringDescription, stringTitle);
        Uri imageUri = path == null ? null : Uri.parse(path);

        // The stream extra is put even when it is null, so the intent always carries the key.
        share.putExtra(Intent.EXTRA_STREAM ,imageUri);
        share.putExtra(Intent.EXTRA_TEXT, stringTitle);
        share.setType("*/*");

        // The chooser is titled with the share_with string resource.
        startActivity(Intent.createChooser(share, activity.getString(R.string.share_with)));
    }
}
