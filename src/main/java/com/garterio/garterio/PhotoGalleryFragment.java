/*
 * Shows a module's images, read from the "images" array of its JSON parameters and found under the
 * application's files directory in the folder named by the last selected module's baseUrl. With
 * exactly one image it shows a plain image view and hides the slider and both arrow buttons. With
 * any other count it fills a slider, wires the arrows to step it, and fades in a swipe hint that
 * the shared handler hides five seconds later. onDestroyView clears that handler so a pending hide
 * is dropped along with the view.
 */
package com.garterio.garterio;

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
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.ui.CustomImageButton;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Utils;

public class PhotoGalleryFragment extends ModuleFragment {


    private TextView txtHint;
    private RelativeLayout containerHintCenter;
    /**
     * Runs the hint's hiding; cleared when the view is destroyed.
     */
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_gallery, container, false);
        txtHint = (TextView) rootView.findViewById(R.id.txtHint);
        containerHintCenter = (RelativeLayout) rootView.findViewById(R.id.containerHintCenter);
        // Declared final because the two click listeners below capture it.
        final SliderLayout sliderLayout = (SliderLayout) rootView.findViewById(R.id.slider);
        final ImageView imgPicture = (ImageView) rootView.findViewById(R.id.imgPicture);
        CustomImageButton btnLeft = (CustomImageButton)rootView.findViewById(R.id.btnLeft);
        CustomImageButton btnRight = (CustomImageButton)rootView.findViewById(R.id.btnRight);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sliderLayout.movePrevPosition(true);
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sliderLayout.moveNextPosition(true);
            }
        });
        // Auto-cycling is off, so the slider moves only through the arrow buttons or the user's
        // own swipes.
        sliderLayout.stopAutoCycle();

        // With no module the inflated layout is returned as is: nothing is loaded and every view
        // keeps its visibility from the layout.
        if (module != null) {
            JsonParser jsonParser = new JsonParser();
            // The parameters must parse to a JSON object holding an "images" array of objects,
            // each with a "url" string; nothing in this method catches a failure here.
            JsonObject parametersJson = (JsonObject) jsonParser.parse(module.parameters);
            JsonArray imagesJson = parametersJson.get("images").getAsJsonArray();


            // Only a size of exactly 1 takes this branch; an empty array goes to the slider branch
            // and yields an empty slider with arrows and a hint.
            if (imagesJson.size() == 1) {
                sliderLayout.setVisibility(View.GONE);
                imgPicture.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                for (int i = 0; i < imagesJson.size(); i++) {
                    JsonObject jsonObject = (JsonObject) imagesJson.get(i);
                    String imageUrl = jsonObject.get("url").getAsString();
                    // Plain file path for the bitmap loader, e.g. files dir "/data/x/files",
                    // baseUrl "m1" and url "a.jpg" give "/data/x/files/m1/a.jpg".
                    String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageUrl;

                    imgPicture.setImageBitmap(Utils.loadBitmap(pathImage));
                }
            } else {
                imgPicture.setVisibility(View.GONE);
                sliderLayout.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                for (int i = 0; i < imagesJson.size(); i++) {
                    JsonObject jsonObject = (JsonObject) imagesJson.get(i);

                    String imageUrl = jsonObject.get("url").getAsString();
                    String pathImage = "file://" + ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageUrl;

                    DefaultSliderView defaultSliderView = new DefaultSliderView(activity);
                    defaultSliderView.image(pathImage).setScaleType(BaseSliderView.ScaleType.CenterCrop);
                    sliderLayout.addSlider(defaultSliderView);
                }
                // The swipe hint is shown only when there is a slider to swipe.
                showHint();
            }
        }
        return rootView;
    }

    /**
     * Fades the hint in, then hides it after 5000 ms, unless the view is destroyed first.
     */
    public void showHint() {
        containerHintCenter.setVisibility(View.VISIBLE);
        txtHint.setText(getString(R.string.swipe_left_right_change_photo));
        Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        containerHintCenter.startAnimation(fadeIn);
        Runnable r = new Runnable() {
            public void run() {
                containerHintCenter.setVisibility(View.GONE);
                Animation fadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                containerHintCenter.startAnimation(fadeOut);
            }
        };
        handler.postDelayed(r, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token matches every callback and message, so the hint's pending hide is removed
        // too.
        handler.removeCallbacksAndMessages(null);
    }

}
