/*
 * Shows a download screen whose gauge needle tracks either a culture-wide cover update or a single
 * cover's module download, chosen by intent extras. onCreate parses the extras, binds the views,
 * works out the layout variant from the success button's starting visibility, and calls
 * initDownload. initDownload then runs updateCovers or downloadModules, or goes straight to
 * success if the cover already exists. Both downloads post percentages to setPointerPosition on
 * the UI thread and end by showing the success or error container, and back presses are ignored
 * until they finish.
 */
package com.garterio.garterio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.ProgressCallback;
import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.CallbackInterface;

public class UpdateActivity extends Activity {
    /**
     * True in the app-update flow; chooses the error text and whether the success button returns a
     * result or restarts MainActivity.
     */
    private boolean isUpdatingApp;
    /**
     * Set while a download runs and cleared only after its result is shown; onBackPressed does
     * nothing while it is true.
     */
    private boolean isInDownload;
    private Cover coverToDownload;
    private boolean coverExists;
    private JsonObject cultureToUpdate;
    /**
     * True while a short needle rotation is playing; intermediate progress arriving then is
     * recorded but not animated.
     */
    private boolean inAnimation;

    private View pointer;
    private View imgGauge;
    private Button successContainer;
    private View errorContainer;
    private TextView txtTextDownload;
    /**
     * True when the success button starts INVISIBLE; containers are then hidden with INVISIBLE so
     * they keep their space, otherwise with GONE.
     */
    private boolean isLargeTabletMode;

    /**
     * Needle sweep in degrees from 0% to 100%, centred on zero, so the needle spans -80 to +80.
     */
    private float pointerCompleteValue = 160;
    /**
     * Starts at -81 so the first setPointerPosition(0), which computes -80, differs and animates.
     */
    private float lastRotationValue = -81;
    /**
     * Gauge overlay alpha, fading from 1 at 0% to 0 at 100%.
     */
    private float lastAlphaValue = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("isUpdatingApp")) {
            setTheme(R.style.ToyotaExploreTheme);
        }
        super.onCreate(savedInstanceState);
        ToyotaExploreApplication.getInstance().setLanguage();
        setContentView(R.layout.activity_update);

        if (getIntent().hasExtra("cultureToUpdate")) {
            // Parsed only when the extra exists; otherwise cultureToUpdate stays null and
            // updateCovers passes null to Culture.update.
            cultureToUpdate = (JsonObject) new JsonParser().parse(getIntent().getStringExtra("cultureToUpdate"));
        }

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        getLayoutInflater().inflate(R.layout.update_container_layout, container);

        pointer = findViewById(R.id.pointer);
        imgGauge = findViewById(R.id.imgGauge);
        successContainer = (Button) findViewById(R.id.successContainer);
        errorContainer = findViewById(R.id.errorContainer);
        txtTextDownload = (TextView) findViewById(R.id.txtTextDownload);

        // The inflated layout variant is detected from the success button's initial visibility
        // rather than from screen metrics.
        if (successContainer.getVisibility() == View.INVISIBLE) {
            isLargeTabletMode = true;
        } else {
            isLargeTabletMode = false;
        }

        ToyotaExploreApplication.getInstance().setImmersiveMode(this);

        initDownload();
    }

    public void initDownload() {
        // Resets the needle to -80, which also applies when tryAgain reruns this method.
        setPointerPosition(0);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The isUpdatingApp extra wins over coverToDownload; with neither extra present, nothing
        // starts and the screen stays idle.
        if (getIntent().hasExtra("isUpdatingApp")) {
            isUpdatingApp = getIntent().getBooleanExtra("isUpdatingApp", true);
            ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.updates_detected));
            txtTextDownload.setText(getString(R.string.download_updates));
            updateCovers();
            return;
        } else if (getIntent().hasExtra("coverToDownload")) {
            coverToDownload = (Cover) getIntent().getSerializableExtra("coverToDownload");
            coverExists = getIntent().getBooleanExtra("coverExists", false);
            // A single-cover download is shown over a transparent window and background.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            findViewById(R.id.backgroundContainer).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            isUpdatingApp = false;
            if (coverToDownload.isAtl()) {
                ((TextView) findViewById(R.id.txtTitle)).setText(coverToDownload.title + " " + getString(R.string.atl_detected));
            } else {
                ((TextView) findViewById(R.id.txtTitle)).setText(coverToDownload.title + " " + getString(R.string.brochure_detected));
            }
            txtTextDownload.setText(getString(R.string.downloading_assets));
            // An already downloaded cover jumps to a full gauge and success without any network
            // call, and still becomes the selected cover.
            if (coverExists) {
                setPointerPosition(100);
                showSuccessContainer();
                Cover.coverSelected = coverToDownload;
                return;
            } else {
                downloadModules();
                return;
            }

        }
    }

    public void showSuccessContainer() {
        if (coverToDownload != null) {
            if (coverToDownload.isAtl()){
                successContainer.setText(getString(R.string.atl_launch_button));
            }
        }
        txtTextDownload.setText(getString(R.string.download_assets_complete));
        if (isLargeTabletMode) {
            errorContainer.setVisibility(View.INVISIBLE);
        } else {
            errorContainer.setVisibility(View.GONE);
        }
        successContainer.setVisibility(View.VISIBLE);
    }

    public void showErrorContainer() {
        if (isUpdatingApp) {
            txtTextDownload.setText(getString(R.string.update_app_failed));
        } else {
            txtTextDownload.setText(getString(R.string.error_download_assets));
        }
        if (isLargeTabletMode) {
            successContainer.setVisibility(View.INVISIBLE);
        } else {
            successContainer.setVisibility(View.GONE);
        }
        errorContainer.setVisibility(View.VISIBLE);
    }

    public void downloadModules() {
        isInDownload = true;
        Module.updateModules(coverToDownload, new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Computed in long arithmetic before the cast, so large byte counts do not
                // overflow; for example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                final int percent = (int) ((downloaded * 100) / total);
                // setPointerPosition touches views, so every progress value is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPointerPosition(percent);
                    }
                });
            }
        }, new CallbackInterface() {
            @Override
            public void send(Object object, final Error error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // Reloads the covers from the database so the new download is
                            // included, then marks it selected for the launching screen.
                            Cover.covers = Cover.getCoversFromDatabase();
                            Cover.coverSelected = coverToDownload;
                            showSuccessContainer();
                        } else {
                            showErrorContainer();
                        }
                        // Cleared after the result UI is shown, so back stays blocked until then.
                        isInDownload = false;
                    }
                });
            }
        });
    }

    public void updateCovers() {
        isInDownload = true;
        Culture.update(cultureToUpdate, new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                final int percent = (int) ((downloaded * 100) / total);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPointerPosition(percent);
                    }
                });
            }
        }, new CallbackInterface() {
            @Override
            public void send(Object object, final Error error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            Cover.covers = Cover.getCoversFromDatabase();
                            // Clears the selected culture after a successful update.
                            Culture.cultureSelected = null;
                            showSuccessContainer();
                        } else {
                            showErrorContainer();
                        }
                        isInDownload = false;
                    }
                });
            }
        });
    }

    public void experienceScanner(View view) {
        // The cover flow returns RESULT_OK to its caller; the update flow starts MainActivity as a
        // new task, clearing the back stack.
        if (!isUpdatingApp) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    public void tryAgain(View view) {
        if (isLargeTabletMode) {
            errorContainer.setVisibility(View.INVISIBLE);
        } else {
            errorContainer.setVisibility(View.GONE);
        }
        // The success container is already hidden by showErrorContainer, so only the error
        // container needs hiding before the restart.
        txtTextDownload.setText(getString(R.string.download_updates));

        initDownload();
    }

    /**
     * Maps percent to angle as percent*160/100 - 80, so 0 gives -80, 50 gives 0 and 100 gives 80,
     * and sets alpha to 1 - percent/100. At 100 it always plays a 1 s animation, even over a
     * running one, so the final position is never skipped. Otherwise it animates only when the
     * angle changed and no short rotation is running.
     */
    public synchronized void setPointerPosition(int percent) {
        float value = ((percent * pointerCompleteValue) / 100) - (pointerCompleteValue / 2);
        float progressFraction = (float) percent / 100;
        if (percent == 100) {
            // The pivot sits at the horizontal centre and 94% down, so the needle turns about a
            // point near its base.
            RotateAnimation animation = new RotateAnimation(lastRotationValue, value, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.94f);
            animation.setDuration(1000);
            // fillAfter keeps the needle at its end angle once the animation stops.
            animation.setFillAfter(true);
            animation.setInterpolator(new LinearInterpolator());
            pointer.clearAnimation();
            pointer.startAnimation(animation);
            AlphaAnimation alphaAnimation = new AlphaAnimation(lastAlphaValue, 1 - progressFraction); //to change colour
            alphaAnimation.setDuration(1000);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            imgGauge.clearAnimation();
            imgGauge.startAnimation(alphaAnimation);
        } else if (value != lastRotationValue) {
            if (!inAnimation) {
                RotateAnimation animation = new RotateAnimation(lastRotationValue, value, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.94f);
                animation.setDuration(150);
                animation.setFillAfter(true);
                animation.setInterpolator(new LinearInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inAnimation = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                pointer.clearAnimation();
                pointer.startAnimation(animation);
                // Set after starting and cleared in onAnimationEnd, which lets the next progress
                // update animate again.
                inAnimation = true;

                AlphaAnimation alphaAnimation = new AlphaAnimation(lastAlphaValue, 1 - progressFraction);
                alphaAnimation.setDuration(150);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                imgGauge.clearAnimation();
                imgGauge.startAnimation(alphaAnimation);
            }
        }
        // Updated even when the animation was skipped, so the next rotation starts from the latest
        // recorded angle and may jump.
        lastAlphaValue = 1 - progressFraction;
        lastRotationValue = value;
    }

    @Override
    public void onBackPressed() {
        if (!isInDownload) {
            super.onBackPressed();
        }
    }
}
