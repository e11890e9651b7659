/*
 * Shows a panoramic module: a still landscape image is shown first, over a stack of panorama
 * images read from the module's JSON parameters, of which only the first starts visible inside
 * PanoramicRelativeLayout. Two seconds after creation the still fades out and a hint shows for
 * five seconds. Each image has its own hazard entries, which updateHotspots turns into Target
 * objects for HotspotManager; when the selected index changes, hotspots are removed and rebuilt
 * after a short delay. A tapped hotspot comes back through send and opens its target module above
 * this fragment, and the hotspots are shown again once the back stack changes.
 */
package com.garterio.garterio;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.ui.PanoramicRelativeLayout;
import com.garterio.garterio.util.CallbackInterface;
import com.garterio.garterio.util.HotspotManager;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Target;
import com.garterio.garterio.util.Utils;

import java.util.ArrayList;

public class PanoramicViewFragment extends ModuleFragment implements CallbackInterface{

    private RelativeLayout containerHintCenter;
    private TextView txtHint;
    
    private PanoramicRelativeLayout imgsContainer;
    private RelativeLayout hotspotsView;

    private ImageView imgLandscape;

    private HotspotManager hotspotManager;

    /**
     * The parameters array from the module JSON; each element holds an image path and a hazard
     * array, and its position matches the tag of the image view built for it.
     */
    private JsonArray parametersImages;

    /**
     * Rebuilt from scratch by every updateHotspots call and null until the first call.
     */
    private ArrayList<Target> hazards;

    /**
     * Reference size handed with the hotspots to HotspotManager, chosen from the screen aspect in
     * onCreateView.
     */
    private int intrinsicWidth;

    private int intrinsicHeight;

    /**
     * Set once a hotspot opens another module; it picks the teardown path in onDestroyView.
     */
    private boolean isToOpenModule;

    /**
     * Runs the delayed hotspot, landscape and hint steps; cleared when the view is destroyed.
     */
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_panoramic_view, container, false);

        // Width over height in pixels. Example: 1536 by 2048 gives 0.75 and 2048 by 1536 about
        // 1.33, both in the first ranges, so 2048 by 1433; 1080 by 1920 gives 0.5625 and takes
        // 2208 by 1132.
        float deviceAspect = (float)ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().widthPixels /
                ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
        if ((deviceAspect > 0.74 && deviceAspect < 0.77) ||
                (deviceAspect > 1.25 && deviceAspect < 1.45))
        {
            this.intrinsicWidth = 2048;
            this.intrinsicHeight = 1433;
        }
        else
        {
            this.intrinsicWidth = 2208;
            this.intrinsicHeight = 1132;
        }

        txtHint = (TextView) v.findViewById(R.id.txtHint);
        containerHintCenter = (RelativeLayout) v.findViewById(R.id.containerHintCenter);
        imgLandscape = (ImageView) v.findViewById(R.id.imgLandscape);
        hotspotsView = (RelativeLayout) v.findViewById(R.id.hotspotsView);
        imgsContainer = (PanoramicRelativeLayout) v.findViewById(R.id.imgsContainer);
        // With no module only the bare layout is returned, and parametersImages and hotspotManager
        // stay null.
        if(module != null) {

            JsonParser parser = new JsonParser();
            JsonObject parameters = (JsonObject) parser.parse(module.parameters);

            // Files live under the app files directory in the base folder of the last module in
            // modulesSelected, which openContentModule appends just before creating this fragment.
            imgLandscape.setImageBitmap(Utils.loadBitmap(ToyotaExploreApplication.getInstance().getFilesDir() + "/" +
                    Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" +
                    parameters.get("image").getAsString()));

            parametersImages = parameters.get("parameters").getAsJsonArray();

            for (int i = 0; i < parametersImages.size(); i++) {
                String imageUrl = ((JsonObject) parametersImages.get(i)).get("image"). getAsString();
                String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" +
                        Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" +
                        imageUrl;

                ImageView img = new ImageView(activity);
                img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                img.setImageBitmap(Utils.loadBitmapLowRes(pathImage));
                // The tag records the image's position, and only index 0 starts visible.
                img.setTag(i);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (i != 0) {
                    img.setVisibility(View.GONE);
                }
                imgsContainer.addView(img);
            }
            imgsContainer.setSelectedIndex(0);
            imgsContainer.setUpdateViewListener(new PanoramicRelativeLayout.UpdateView() {
                @Override
                public void updatedIndex() {
                    // Old hotspots go at once; new ones are built 200 ms later only if the index
                    // has not moved again. Example: 0 to 1 to 2 within 200 ms skips the build for
                    // 1 and builds for 2.
                    hotspotManager.removeHotspots();
                    final int loadIndex = imgsContainer.getSelectedIndex();
                    Runnable r = new Runnable() {
                        public void run() {
                            if (loadIndex == imgsContainer.getSelectedIndex()) {
                                updateHotspots();
                            }
                        }
                    };
                    handler.postDelayed(r, 200);
                }
            });

            Runnable r = new Runnable() {
                public void run() {
                    loadPanoramic();
                }
            };
            // Posted on the shared handler so onDestroyView can cancel it if the view goes first.
            handler.postDelayed(r, 2000);
            // The manager must exist before updateHotspots on the next line and before any
            // index-change callback, both of which call into it.
            hotspotManager = new HotspotManager(activity, hotspotsView, imgsContainer, hazards, this);
            hotspotManager.setHotspot(null);
            updateHotspots();
        }

        return v;
    }

    public void updateHotspots(){
        hazards = new ArrayList<Target>();
        // Reads the selected image's entry, so the hotspot list follows the visible panorama.
        JsonObject object = (JsonObject) this.parametersImages.get(imgsContainer.getSelectedIndex());

        try {
            // A missing hazard array or field throws inside the try; the targets parsed so far are
            // kept, and an image without hazards loads an empty list.
            JsonArray hazardsJson = object.get("hazard").getAsJsonArray();
            for (int j = 0; j < hazardsJson.size(); j++) {
                JsonObject hazardJson = (JsonObject)hazardsJson.get(j);

                Target target = new Target();
                target.x = hazardJson.get("x").getAsInt();
                target.y = hazardJson.get("y").getAsInt();
                target.targetModuleId = hazardJson.get("target").getAsInt();
                target.image = hazardJson.get("image").getAsString();

                hazards.add(target);
            }
        }catch(Exception ex){
        }
        hotspotManager.loadHotspots(hazards, this.intrinsicWidth, this.intrinsicHeight);
    }

    public void showHint(){

        containerHintCenter.setVisibility(View.VISIBLE);
        // A cover whose lowercased title matches one fixed name gets a different hint text.
        if(Cover.coverSelected != null && Cover.coverSelected.title.toLowerCase().equals("prius")){
            txtHint.setText(getString(R.string.pvmhotspots));
        }
        else {
            txtHint.setText(getString(R.string.swipe_left_right_panoramic));
        }
        containerHintCenter.startAnimation(AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_in));
        Runnable r = new Runnable() {
            public void run() {
                // The hint hides again 5 seconds after it appears.
                containerHintCenter.setVisibility(View.GONE);
                containerHintCenter.startAnimation(AnimationUtils.loadAnimation(activity,
                        android.R.anim.fade_out));
            }
        };
        handler.postDelayed(r, 5000);

    }

    public void loadPanoramic(){
        imgLandscape.startAnimation(AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_out));
        // The still image is removed from layout after its fade starts, then the hint is shown.
        imgLandscape.setVisibility(View.GONE);
        showHint();
    }

    @Override
    public void onDestroyView() {
        // Cancels every pending runnable so no delayed step touches views after they are gone.
        handler.removeCallbacksAndMessages(null);

        try {
            // When a hotspot opened another module, ModuleFragment's superOnDestroyView runs
            // instead of the parent teardown; exceptions from either are discarded.
            if (!this.isToOpenModule) {
                super.onDestroyView();

            } else {
                superOnDestroyView();
            }
        }catch(Exception e){
        }
    }

    @Override
    public void send(Object obj, Error error) {
        // Only Target objects are handled, and the error argument is ignored.
        if(obj instanceof Target){
            openHotspot((Target) obj);
        }
    }

    public void openHotspot(Target target){
        this.isToOpenModule = true;

        Module module = Module.getModuleById(target.targetModuleId);
        // The type is overwritten on the object returned by getModuleById, so openContentModule
        // maps it to ImageTextFragment with hideBottomBars whatever its stored type.
        module.type = "textWithoutBars";
        // Both flags are true, so the module is added above this fragment with a back-stack entry
        // and the listener is stored; popBack registers it just before popping, so it fires on
        // that pop.
        activity.navigationMenuFragment.openContentModule(module, true, true, new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Removes itself on the first change so it runs once, then shows the hotspots
                // again.
                activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                hotspotManager.showHotspotsView(true);
            }
        });
    }
}
