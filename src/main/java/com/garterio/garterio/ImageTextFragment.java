/*
 * Shows a content module as rows of filter buttons above an image-and-text area. loadData turns
 * the module's parameters JSON into ItemsFilter objects, each holding Item options, and hands them
 * to BottomBarManager. The manager reports choices back through send: picking a filter loads its
 * options into the bottom row, and picking an option redraws the title, subtitle, HTML text and
 * images. The bottom bars are hidden when the arguments ask for it or when any option has no name.
 */
package com.garterio.garterio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.util.BottomBarManager;
import com.garterio.garterio.util.CallbackInterface;
import com.garterio.garterio.util.Item;
import com.garterio.garterio.util.ItemsFilter;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Utils;

import java.util.ArrayList;

public class ImageTextFragment extends ModuleFragment implements CallbackInterface, BottomBarManager.CallbackCheckCombination {

    /**
     * Can be set by the "hideBottomBars" argument or by loadData; it is checked only after
     * loadData has run, so either source hides the bars.
     */
    private boolean hideBottomBars;
    private SliderLayout sliderLayout;
    private TextView txtTitle;
    private TextView txtSubtitle;
    private TextView txtText;
    private ImageView imgPicture;

    private Item itemSelected;
    private BottomBarManager bottomBarManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_text,container,false);

        if (getArguments() != null)
            hideBottomBars = getArguments().getBoolean("hideBottomBars", false);

        sliderLayout = (SliderLayout) rootView.findViewById(R.id.slider);
        txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtSubtitle = (TextView) rootView.findViewById(R.id.txtSubtitle);
        txtText = (TextView) rootView.findViewById(R.id.txtText);
        imgPicture = (ImageView) rootView.findViewById(R.id.imgPicture);

        ImageButton btnPrev = (ImageButton) rootView.findViewById(R.id.btnPrev);
        ImageButton btnNext = (ImageButton) rootView.findViewById(R.id.btnNext);
        final LinearLayout bottomBarTopContainer = (LinearLayout) rootView.findViewById(R.id.topScrollView);
        LinearLayout bottomBarBottomContainer = (LinearLayout) rootView.findViewById(R.id.bottomScrollView);

        // Slides are only changed by the user, so the slider's automatic cycling is turned off.
        sliderLayout.stopAutoCycle();

        // Without a module there is no BottomBarManager; a later filter callback would then throw
        // inside send, where the error is caught.
        if (module != null) {
            ArrayList<ItemsFilter> filters = loadData();
            // This fragment is passed twice: once as the selection callback and once as the
            // combination check.
            bottomBarManager = new BottomBarManager(activity, module, bottomBarTopContainer, bottomBarBottomContainer, btnPrev, btnNext, filters, this, this);
            bottomBarManager.loadTopData();
        }

        // The bottom part is removed, and the top part is resized to fill the whole screen.
        if (hideBottomBars) {
            rootView.findViewById(R.id.bottomPart).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.findViewById(R.id.topPart).getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            rootView.findViewById(R.id.topPart).setLayoutParams(layoutParams);
        }

        return rootView;
    }

    /**
     * Expects
     * {"parameters":[{"name":..,"options":[{"name","title","sub_title","content","images":[..]}]}]};
     * a missing "parameters" or "options" key throws. For two filters with three options each, the
     * filters get index 0 and 1 and each filter's items get index 0 to 2.
     */
    public ArrayList<ItemsFilter> loadData() {

        JsonParser jsonParser = new JsonParser();
        final JsonObject parametersJson = (JsonObject) jsonParser.parse(module.parameters);

        ArrayList<ItemsFilter> filters = new ArrayList<ItemsFilter>();
        for (int indexFilters = 0; indexFilters < parametersJson.get("parameters").getAsJsonArray().size(); indexFilters++) {

            JsonObject jsonFilter = (JsonObject) parametersJson.get("parameters").getAsJsonArray().get(indexFilters);
            ItemsFilter filter = new ItemsFilter();

            if (jsonFilter.has("name"))
                filter.name = jsonFilter.get("name").getAsString();
            filter.index = indexFilters;

            for (int j = 0; j < jsonFilter.get("options").getAsJsonArray().size(); j++) {

                JsonObject jsonOption = (JsonObject) jsonFilter.get("options").getAsJsonArray().get(j);
                Item item = new Item();

                // Any single option without a name sets hideBottomBars, and nothing in this class
                // sets it back to false.
                if (jsonOption.has("name"))
                    item.buttonTitle = jsonOption.get("name").getAsString();
                else
                    hideBottomBars = true;

                if (jsonOption.has("title"))
                    item.title = jsonOption.get("title").getAsString();

                if (jsonOption.has("sub_title"))
                    item.subTitle = jsonOption.get("sub_title").getAsString();

                if (jsonOption.has("content"))
                    item.text = jsonOption.get("content").getAsString();

                if (jsonOption.has("images")) {
                    JsonArray jsonImages = jsonOption.get("images").getAsJsonArray();
                    for (int imagesIndex = 0; imagesIndex < jsonImages.size(); imagesIndex++) {
                        item.images.add(jsonImages.get(imagesIndex).getAsString());
                    }
                }

                // Button URL and colour are set to empty strings, since this module's JSON has no
                // values for them.
                item.btnUrl = "";
                item.btnColor = "";

                item.filter = filter;
                item.index = j;

                filter.option.add(item);
            }

            filters.add(filter);
        }

        return filters;
    }

    /**
     * Does nothing until an item is chosen. With exactly one image it shows the decoded bitmap in
     * the ImageView. With zero or several images it uses the slider, which stays empty for zero.
     */
    public void updateContent() {
        if (itemSelected != null) {
            txtTitle.setText(itemSelected.title);
            if (itemSelected.subTitle.equals(""))
                txtSubtitle.setVisibility(View.GONE);
            else {
                txtSubtitle.setVisibility(View.VISIBLE);
                txtSubtitle.setText(itemSelected.subTitle);
            }
            txtText.setText(Html.fromHtml(Utils.formatTextImageModuleText(itemSelected.text)));

            // Old slides are cleared first, so switching items never adds to the previous item's
            // images.
            sliderLayout.removeAllSliders();

            if (itemSelected.images.size() == 1) {

                imgPicture.setVisibility(View.VISIBLE);
                sliderLayout.setVisibility(View.GONE);

                String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + module.baseUrl + "/" + itemSelected.images.get(0);
                imgPicture.setImageBitmap(Utils.loadBitmap(pathImage));

            } else {
                imgPicture.setVisibility(View.GONE);
                sliderLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < itemSelected.images.size(); i++) {

                    String pathImage = "file://" + ToyotaExploreApplication.getInstance().getFilesDir() + "/" + module.baseUrl + "/" + itemSelected.images.get(i);
                    DefaultSliderView defaultSliderView = new DefaultSliderView(activity);
                    defaultSliderView.image(pathImage).setScaleType(BaseSliderView.ScaleType.CenterCrop);
                    sliderLayout.addSlider(defaultSliderView);
                }
            }
        }
    }

    /**
     * An ItemsFilter fills the bottom row with its options, and anything else is cast to Item and
     * shown. A wrong type or missing manager throws, and the exception is printed and dropped.
     */
    @Override
    public void send(Object param, Error error) {
        try {
            if (param instanceof ItemsFilter) {
                ItemsFilter itemsFilter = (ItemsFilter)param;
                bottomBarManager.loadBottomData(itemsFilter);
            } else {
                itemSelected = (Item)param;
                updateContent();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every combination is accepted, since this module has no conditions between filters.
     */
    @Override
    public boolean check(Object param, Error error) {
        return true;
    }
}
