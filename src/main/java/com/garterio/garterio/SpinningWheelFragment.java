/*
 * Shows a spinning wheel, or a parallax variant when the module type contains "parallax", drawn by
 * a local HTML page in a WebView, with a title and text for the current wheel position shown
 * alongside it. onCreateView copies the module's images to fixed file names in the spinningView or
 * parallaxView folder, reads the per-position texts from the "parameters" array, and loads the
 * matching page with a JavaScript bridge named "Android". The page calls back through that bridge:
 * loaded reveals the WebView, rotation hides the texts, and indexChanged stores the new position
 * and shows its texts, with all view changes posted to the UI thread. After a five-second hint,
 * parallax timings are pushed into the page and the first texts appear; any resume after a pause
 * reopens the module.
 */
package com.garterio.garterio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.ModuleFragment;

public class SpinningWheelFragment extends ModuleFragment {

    private WebView webView;
    private ProgressBar progressBar;

    private RelativeLayout containerHintCenter;
    private LinearLayout containerTexts;
    private TextView txtHint;
    private TextView txtTitle;
    private TextView txtText;
    /**
     * Set on every pause and never reset here, so each resume after the first pause reopens the
     * module.
     */
    private boolean paused;
    /**
     * Runs the end of the hint; cleared when the view is destroyed.
     */
    private final Handler handler = new Handler();
    private boolean isParallax;
    /**
     * One object per wheel position, each with "title" and "text"; indexed by currentIndex.
     */
    private JsonArray parametersJson;
    /**
     * Written by the bridge's background thread in indexChanged and read later in loadData's
     * UI-thread runnable.
     */
    private int currentIndex;

    /**
     * These six values stay 0.0 unless all three keys of their group are present in the
     * parameters.
     */
    private double parallax_background_duration;
    private double parallax_middle_duration;
    private double parallax_car_duration;

    private double parallax_background_angle_movement;
    private double parallax_middle_angle_movement;
    private double parallax_car_angle_movement;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_spinning_wheel, container, false);
        try {
            currentIndex = 0;
            // Case-insensitive match anywhere in the type, so "Parallax" and "wheel_parallax" both
            // select the parallax page.
            if (module.type.toLowerCase().contains("parallax")) {
                isParallax = true;
            }

            JsonParser jsonParser = new JsonParser();
            JsonObject json = (JsonObject) jsonParser.parse(module.parameters);

            String imageUrl;
            // Gson returns null for a missing key, so getAsString throws NullPointerException and
            // the plain "image" key is used instead; the car and middle images below fall back the
            // same way.
            try {
                imageUrl = json.get("image-android").getAsString();
            } catch (NullPointerException e) {
                imageUrl = json.get("image").getAsString();
            }
            parametersJson = json.get("parameters").getAsJsonArray();
            String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageUrl;

            if (isParallax) {
                // The wheel image is copied under a fixed name into the folder of the page loaded
                // in initWebView, replacing any earlier copy.
                ToyotaExploreApplication.copyFileAndDeleteIfExists(pathImage, ToyotaExploreApplication.getInstance().getFilesDir() + "/parallaxView/image_wheel.jpg");
                // All three durations are needed; if any key is missing, none are read.
                if (json.has("parallax_middle_duration") && json.has("parallax_background_duration") && json.has("parallax_car_duration")) {
                    parallax_middle_duration = json.get("parallax_middle_duration").getAsDouble();
                    parallax_background_duration = json.get("parallax_background_duration").getAsDouble();
                    parallax_car_duration = json.get("parallax_car_duration").getAsDouble();
                }

                if (json.has("parallax_middle_angle_movement") && json.has("parallax_background_angle_movement") && json.has("parallax_car_angle_movement")) {
                    parallax_middle_angle_movement = json.get("parallax_middle_angle_movement").getAsDouble();
                    parallax_background_angle_movement = json.get("parallax_background_angle_movement").getAsDouble();
                    parallax_car_angle_movement = json.get("parallax_car_angle_movement").getAsDouble();

                }

                String imageCar;
                try {
                    imageCar = json.get("car_image-android").getAsString();
                } catch (NullPointerException e) {
                    imageCar = json.get("car_image").getAsString();
                }

                String imageLayer;
                try {
                    imageLayer = json.get("middle_image-android").getAsString();
                } catch (NullPointerException e) {
                    imageLayer = json.get("middle_image").getAsString();
                }

                String pathImageCar = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageCar;
                String pathImageLayer = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageLayer;

                ToyotaExploreApplication.copyFileAndDeleteIfExists(pathImageCar, ToyotaExploreApplication.getInstance().getFilesDir() + "/parallaxView/image_car.png");
                ToyotaExploreApplication.copyFileAndDeleteIfExists(pathImageLayer, ToyotaExploreApplication.getInstance().getFilesDir() + "/parallaxView/image_middle.png");

            } else {
                ToyotaExploreApplication.copyFileAndDeleteIfExists(pathImage, ToyotaExploreApplication.getInstance().getFilesDir() + "/spinningView/image_wheel.jpg");
            }

            txtHint = (TextView) rootView.findViewById(R.id.txtHint);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
            txtText = (TextView) rootView.findViewById(R.id.txtText);
            containerHintCenter = (RelativeLayout) rootView.findViewById(R.id.containerHintCenter);
            containerTexts = (LinearLayout) rootView.findViewById(R.id.containerTexts);
            webView = (WebView) rootView.findViewById(R.id.webView);

            // The WebView must be found and loading before showHint, whose delayed runnable calls
            // into it.
            initWebView();
            showHint();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // The module is reopened through the navigation menu rather than resuming this fragment in
        // place.
        if (paused) {
            activity.navigationMenuFragment.openContentModule(module,
                    false,
                    true,
                    null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    private void initWebView() {
        webView.setHorizontalScrollbarOverlay(false);
        webView.setVerticalScrollbarOverlay(false);
        // JavaScript is needed both for the page itself and for the calls it makes through the
        // bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        if (isParallax) {
            webView.loadUrl("file:///" + ToyotaExploreApplication.getInstance().getFilesDir() + "/parallaxView/parallaxView.html");
        } else {
            webView.loadUrl("file:///" + ToyotaExploreApplication.getInstance().getFilesDir() + "/spinningView/spinningWheelView.html");
        }

        // Exposes JavascriptCallback to the page as "Android"; WebView invokes its methods on a
        // background thread, which is why the work they trigger is posted with runOnUiThread.
        webView.addJavascriptInterface(new JavascriptCallback(activity), "Android");
    }

    public void  showHint() {
        containerHintCenter.setVisibility(View.VISIBLE);
        txtHint.setText(getString(R.string.swipe_left_right_spinner));
        Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        containerHintCenter.startAnimation(fadeIn);
        Runnable r = new Runnable() {
            public void run() {
                if (isParallax) {
                    // Doubles concatenate with a decimal point, e.g. duration 2 and angle 15 give
                    // "javascript:setDurationAndAngleForBackground(2.0,15.0)".
                    webView.loadUrl("javascript:setDurationAndAngleForBackground(" + parallax_background_duration + "," + parallax_background_angle_movement + ")");
                    webView.loadUrl("javascript:setDurationAndAngleForEffect(" + parallax_middle_duration + "," + parallax_middle_angle_movement + ")");
                    webView.loadUrl("javascript:setDurationAndAngleForCar(" + parallax_car_duration + "," + parallax_car_angle_movement + ")");
                }
                // currentIndex is still 0 here unless the page has already reported a position
                // change.
                loadData();
                showData();
                containerHintCenter.setVisibility(View.GONE);
                Animation fadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                containerHintCenter.startAnimation(fadeOut);
            }
        };
        handler.postDelayed(r, 5000);

    }

    /**
     * Called from the bridge's background thread by loaded, so the visibility changes are posted
     * to the UI thread.
     */
    public void showWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

    }

    public class JavascriptCallback {
        private Context mContext;

        public JavascriptCallback(Context c) {
            mContext = c;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void loaded() {
            showWebView();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onAnimation() {

        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void rotation() {
            // Called when the page reports a rotation; the texts fade out quickly until a new
            // index arrives.
            hideData();

        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void indexChanged(final int position) {

            // The stored position drives loadData; this update runs on the bridge thread before
            // the UI-thread runnables read it.
            currentIndex = position;
            loadData();
            showData();
        }
    }

    private void loadData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the entry whose index equals currentIndex is applied; for an index outside
                // the array the texts are left unchanged.
                for (int i = 0; i < parametersJson.size(); i++) {
                    if (i == currentIndex) {
                        JsonObject jsonObject = (JsonObject) parametersJson.get(i);

                        String title = jsonObject.get("title").getAsString();
                        String text = jsonObject.get("text").getAsString();

                        txtTitle.setText(title);
                        txtText.setText(text);
                    }
                }
            }
        });


    }

    private void showData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fades in only from GONE, so repeated index changes while the texts are showing
                // do not restart the animation.
                if (containerTexts.getVisibility() == View.GONE) {
                    containerTexts.setVisibility(View.VISIBLE);
                    Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
                    // A slow 3000 ms fade-in, in contrast to the 100 ms fade-out in hideData.
                    fadeIn.setDuration(3000);
                    containerTexts.startAnimation(fadeIn);
                }
            }
        });

    }

    private void hideData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a visible block is hidden, so rotation callbacks that arrive while the
                // texts are already hidden do nothing.
                if (containerTexts.getVisibility() == View.VISIBLE) {
                    containerTexts.setVisibility(View.GONE);
                    Animation fadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                    fadeOut.setDuration(100);
                    containerTexts.startAnimation(fadeOut);

                }
            }
        });

    }
}
