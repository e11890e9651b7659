/*
 * Builds a scratch-to-reveal screen from a module's JSON parameters: a full-size scratch view
 * shows the bottom image under a mask made from the top image, and each entry of "areas" becomes a
 * smaller scratch view positioned by Area's margins. When an area's reported reveal percent
 * reaches 0.49, the hotspot container is disabled and, one second later, the module whose id is
 * the area's target is opened through the navigation menu. initData rebuilds all views when the
 * view is created and again when the back stack returns to this fragment. One handler carries both
 * the hint's hiding and the delayed navigation, and onDestroyView clears it.
 */
package com.garterio.garterio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.hapiscratchview.HapiScratchImageView;
import com.garterio.garterio.hapiscratchview.RevealListener;
import com.garterio.garterio.model.Area;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.ui.FontTextView;
import com.garterio.garterio.util.HotspotContainerView;
import com.garterio.garterio.util.ModuleFragment;

import java.util.HashMap;
import java.util.Map;

public class RubberFragment extends ModuleFragment {


    /**
     * Compared directly against the percent value the reveal listener reports.
     */
    private static final float PERCENTAGE_TRIGGER = 0.49F;
    /**
     * Multiplied by 1000 at the postDelayed call, giving a 1000 ms wait before navigation.
     */
    private static final int WAIT_SECONDS = 1;
    private HapiScratchImageView hapiScratchViewTop;
    private RelativeLayout containerHintCenter;
    /**
     * Bottom image size, set by initImagesFromJson and read by initAreasFromJson, so images must
     * be loaded before areas.
     */
    private float bitmapWidth;
    private float bitmapHeight;
    /**
     * Keyed by each area's index in the "areas" array; the same key is stored as the area view's
     * tag so the reveal callback can find its Area.
     */
    private Map<Integer, Area> mapAreas;
    private JsonObject parametersJson;
    private HotspotContainerView hotspotsContainer;
    /**
     * Runs the hint's hiding and the navigation of a revealed area; cleared when the view is
     * destroyed.
     */
    private final Handler revealHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rubber, container, false);

        // A static setter, called here so the stroke size is in place before initData creates any
        // scratch view.
        HapiScratchImageView.setStrokeSize(10.0F);

        mapAreas = new HashMap<>();

        containerHintCenter = (RelativeLayout) rootView.findViewById(R.id.containerHintCenter);
        hotspotsContainer = (HotspotContainerView) rootView.findViewById(R.id.layout_rubber_hotspots);

        initData();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hint runs once per created view; returning through onPopStackBack rebuilds the views
        // but does not show it again.
        showHint();
    }

    @Override
    public void onPopStackBack() {
        super.onPopStackBack();
        initData();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        revealHandler.removeCallbacksAndMessages(null);
    }

    private void initData() {
        // Clearing first keeps a rebuild from stacking new scratch views on top of the old ones.
        hotspotsContainer.removeAllViews();
        // Any exception, such as a missing JSON key or an image file that fails to decode, is
        // printed and skips the remaining steps, leaving whatever views were already added.
        try {

            JsonParser jsonParser = new JsonParser();
            parametersJson = (JsonObject) jsonParser.parse(module.parameters);

            // Order matters: the bottom image's size must be known before the areas are sized, and
            // the areas must exist before they are drawn.
            initImagesFromJson();
            initAreasFromJson();
            drawAreas();

            // Added after the area views, so the full-size view is the last child and is drawn
            // above them.
            hotspotsContainer.addView(hapiScratchViewTop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initAreasFromJson() {
        mapAreas.clear();

        // Re-enabled on every rebuild because a reveal disables the container before navigating
        // away.
        hotspotsContainer.setEnabled(true);

        View container = activity.findViewById(R.id.container);

        // The activity container's current width and height, read at the moment this runs, are
        // handed to Area together with the bitmap size before any Area is built.
        Area.setDimensions(bitmapWidth, bitmapHeight, container.getWidth(), container.getHeight());


        JsonArray jAreas = parametersJson.get("areas").getAsJsonArray();

        for (int i = 0; i < jAreas.size(); i++) {
            JsonObject jArea = jAreas.get(i).getAsJsonObject();

            // Module id to open once this area is scratched past the trigger.
            int target = jArea.get("target").getAsInt();
            Area area = new Area(target, jArea.get("width").getAsFloat(), jArea.get("height").getAsFloat(), jArea.get("x").getAsFloat(), jArea.get("y").getAsFloat());
            mapAreas.put(i, area);
        }
    }

    private void initImagesFromJson() {


        // A new full-size view on each rebuild; the previous one was removed by removeAllViews.
        hapiScratchViewTop = new HapiScratchImageView(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        hapiScratchViewTop.setLayoutParams(params);

        hapiScratchViewTop.setScaleType(ImageView.ScaleType.FIT_XY);

        String path = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/";
        String bottomImage = path + parametersJson.get("bottomImage").getAsString();
        String topImage = path + parametersJson.get("topImage").getAsString();

        // decodeFile returns null for a file it cannot decode, which makes getWidth throw;
        // initData catches that exception.
        Bitmap backgroundBitmap = BitmapFactory.decodeFile(bottomImage);
        bitmapWidth = backgroundBitmap.getWidth();
        bitmapHeight = backgroundBitmap.getHeight();
        hapiScratchViewTop.setImageBitmap(backgroundBitmap);

        // The top image becomes the scratchable mask over the bottom bitmap.
        hapiScratchViewTop.initWithMaskImage(BitmapFactory.decodeFile(topImage));

    }

    private void drawAreas() {

        // HashMap iteration order is unspecified, so area views may be added in a different order
        // from the JSON array.
        for (Map.Entry<Integer, Area> entry : mapAreas.entrySet()) {
            final Area area = entry.getValue();
            HapiScratchImageView scratchView = new HapiScratchImageView(getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) area.width, (int) area.height);
            params.setMargins(area.marginLeft, area.marginTop, area.marginRight, area.marginBottom);

            scratchView.setLayoutParams(params);

            scratchView.setEmptyImageBitmap(area.width, area.height);

            scratchView.initWithMaskEmptyImage(area.width, area.height);

            // Boxed Integer key; the callback passes this tag straight to mapAreas.get to recover
            // the Area.
            scratchView.setTag(entry.getKey());
            scratchView.setRevealListener(new RevealListener() {
                @Override
                public void onRevealed(HapiScratchImageView hapiScratchImageView) {
                }

                @Override
                public void onRevealPercentChangedListener(final HapiScratchImageView hapiScratchImageView, float percent) {
                    // Fires on a percent change at or above the trigger; disabling the container
                    // stops the touches that would report more. The delayed navigation is
                    // dropped if the view is destroyed first.
                    if (percent >= PERCENTAGE_TRIGGER) {
                        hotspotsContainer.setEnabled(false);

                        revealHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The view's tag recovers the Area, and its target id selects the
                                // module to open.
                                Module module = Module.getModuleById(mapAreas.get(hapiScratchImageView.getTag()).target);
                                activity.navigationMenuFragment.openContentModule(module,
                                        true,
                                        true,
                                        null);

                            }
                        }, WAIT_SECONDS * 1000);
                    }
                }
            });


            hotspotsContainer.addView(scratchView);
        }

    }


    /**
     * Unlike the other views used here, the hint text view is looked up in the activity rather
     * than in this fragment's layout.
     */
    public void showHint() {
        containerHintCenter.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        containerHintCenter.startAnimation(fadeIn);
        final FontTextView txtHint = (FontTextView) getActivity().findViewById(R.id.txtHint);
        txtHint.setText(R.string.rub_a_area_to_discover_more);
        Runnable r = new Runnable() {
            public void run() {
                containerHintCenter.setVisibility(View.GONE);
                Animation fadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                containerHintCenter.startAnimation(fadeOut);
            }
        };
        // Hides the hint after 5000 ms on the same handler as the navigation, so onDestroyView
        // cancels both.
        revealHandler.postDelayed(r, 5000);

    }
}
