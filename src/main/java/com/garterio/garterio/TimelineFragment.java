/*
 * Builds a horizontal timeline from the newest selected module's JSON parameters and shows the
 * chosen section's title, text and image. onCreateView parses the JSON, wires the views and loads
 * entry 0. After the first layout, loadTimeline records the title's screen x in left, adds spacers
 * and one section view per entry, and starts listening to scrolls. A tap selects a section
 * directly and raises fromButtonClick for 500 ms so its own smooth scroll is ignored. A hand
 * scroll picks the section whose left edge is nearest left, then loads it and snaps to it once
 * scrolling has paused for 500 ms.
 */
package com.garterio.garterio;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Utils;

public class TimelineFragment extends ModuleFragment implements ViewTreeObserver.OnScrollChangedListener {

    private LinearLayout containerSection;
    private HorizontalScrollView timelineScrollBar;
    private TextView txtTitle;
    private TextView txtText;
    private ImageButton btnImage;

    /**
     * Entries are objects read for "section", "title", "text", "image" and "module"; the array
     * order is the timeline order.
     */
    private JsonArray parametersJson;

    /**
     * Indexes both parametersJson and the children of containerSection, which line up because
     * loadTimeline adds one child per entry in order.
     */
    private int currentIndex;
    /**
     * While true, onScrollChanged ignores every scroll event.
     */
    private boolean fromButtonClick;
    /**
     * Screen x of the title's left edge; sections are aligned to and measured against this anchor.
     */
    private float left;

    /**
     * Each handler/runnable pair is kept so a newer post can cancel the one still pending.
     */
    private Handler loadHandler;
    private Runnable loadRunnable;

    private Handler snapHandler;
    private Runnable snapRunnable;

    private Handler clickHandler;
    private Runnable clickRunnable;

    private Handler rightSpaceHandler;
    private Runnable rightSpaceRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        try {
            currentIndex = 0;

            JsonParser parser = new JsonParser();
            // Expects an object with a "parameters" array and a "background" string; a missing key
            // or wrong type throws and lands in the catch below, leaving the remaining setup
            // undone.
            JsonObject data = (JsonObject) parser.parse(module.parameters);
            parametersJson = data.get("parameters").getAsJsonArray();

            // Background image
            String imageUrl = data.get("background").getAsString();
            // Images resolve under the app files dir, in the baseUrl folder of the last entry of
            // Module.modulesSelected.
            String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageUrl;
            ((ImageView) view.findViewById(R.id.imgBackground)).setImageBitmap(Utils.loadBitmap(pathImage));

            // Views
            containerSection = (LinearLayout) view.findViewById(R.id.container);
            timelineScrollBar = (HorizontalScrollView) view.findViewById(R.id.timelineScrollBar);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtText = (TextView) view.findViewById(R.id.txtText);

            // loadTimeline needs measured widths and the title's screen position, which exist only
            // after layout; the listener removes itself so the timeline is built once.
            txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    loadTimeline();

                    txtTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Lets long text scroll inside the TextView; loadData scrolls it back to the top on
            // each change.
            txtText.setMovementMethod(new ScrollingMovementMethod());
            btnImage = (ImageButton) view.findViewById(R.id.btnImage);
            btnImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The current entry's "module" value is a module id, opened through the
                        // activity's navigation menu.
                        int id = parametersJson.get(currentIndex).getAsJsonObject().get("module").getAsInt();
                        activity.navigationMenuFragment.openContentModule(Module.getModuleById(id), true, false, null);
                    }
                    catch (NullPointerException e) {

                    }
                }
            });

            // Fills the title, text and image for entry 0 before the timeline strip exists.
            loadData();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * The scroll listener and the pending right spacer belong to this view, so both go with it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timelineScrollBar != null) {
            timelineScrollBar.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        if (rightSpaceHandler != null) {
            rightSpaceHandler.removeCallbacks(rightSpaceRunnable);
        }
    }

    private void loadTimeline() {
        Rect myViewRect = new Rect();
        txtTitle.getGlobalVisibleRect(myViewRect);

        left = myViewRect.left;

        // Aims to start the first section under the title: its x minus the first two children of
        // the shared parent, minus 50. Example: left 400 with widths 0 and 30 gives 400 - 30 - 50
        // = 320.
        float leftSpacerWidth = left -
                        (((LinearLayout) containerSection.getParent()).getChildAt(0).getWidth() +
                        ((LinearLayout) containerSection.getParent()).getChildAt(1).getWidth()) - 50;
        // Width over height in pixels, e.g. 1024x768 gives 1.33 and takes the +20 branch below,
        // while 1280x800 gives 1.6 and does not.
        float aspect = (float)ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().widthPixels / ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().heightPixels;

        // Put an empty view on the left
        View view = new View(getActivity());

        if ((aspect > 0.74 && aspect < 0.77) || (aspect > 1.25 && aspect < 1.45)) {
            view.setLayoutParams(new LinearLayout.LayoutParams(Math.round(leftSpacerWidth + 20), 0));
        }
        else {
            view.setLayoutParams(new LinearLayout.LayoutParams(Math.round(leftSpacerWidth), 0));
        }
        ((LinearLayout) containerSection.getParent()).addView(view, 0);

        // Fill
        for (int i = 0; i < parametersJson.size(); i++) {
            final LinearLayout sectionView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.timeline_section, null);

            // Only the section at currentIndex shows the selected text view; refreshTimeline later
            // sets both views on every section.
            if (i == currentIndex) {
                sectionView.findViewById(R.id.txtText).setVisibility(View.GONE);
                sectionView.findViewById(R.id.txtTextSelected).setVisibility(View.VISIBLE);
            }

            ((TextView) sectionView.findViewById(R.id.txtTextSelected)).setText(parametersJson.get(i).getAsJsonObject().get("section").getAsString());
            ((TextView) sectionView.findViewById(R.id.txtText)).setText(parametersJson.get(i).getAsJsonObject().get("section").getAsString());

            // Only the last section also shows txtLastDash.
            if (i == parametersJson.size()-1) {
                sectionView.findViewById(R.id.txtLastDash).setVisibility(View.VISIBLE);
            }

            // Copy of i for the listener, since an anonymous class needs an effectively final
            // value.
            final int index = i;
            sectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the scroll starts so that onScrollChanged does not re-pick a
                    // section while the smooth scroll is moving.
                    fromButtonClick = true;
                    currentIndex = index;
                    refreshTimeline();

                    // Passing true adds only 20 px when the section is to the right of the anchor.
                    scrollToSection(true);
                    loadData();

                    // A tap cancels the reset of the tap before it, so the flag stays set during
                    // this tap's smooth scroll.
                    if (clickHandler != null) {
                        clickHandler.removeCallbacks(clickRunnable);
                    }
                    clickHandler = new Handler();
                    clickRunnable = new Runnable() {
                        @Override
                        public void run() {
                            fromButtonClick = false;
                        }
                    };
                    // Clears the flag once the smooth scroll should have settled.
                    clickHandler.postDelayed(clickRunnable, 500);
                }
            });
            containerSection.addView(sectionView);
        }

        // Put an empty view on the right
        rightSpaceHandler = new Handler();
        rightSpaceRunnable = new Runnable() {
            @Override
            public void run() {
                float rightFix = 0;
                rightFix += ((LinearLayout) txtTitle.getParent()).getWidth();
                // The title parent's width minus the last two children of the shared parent, e.g.
                // 600 - (200 + 150) = 250. This is appended as a trailing spacer so the strip has
                // room to scroll on past the last section.
                rightFix -= (((LinearLayout) containerSection.getParent()).getChildAt(((LinearLayout) containerSection.getParent()).getChildCount() - 1).getWidth() + ((LinearLayout) containerSection.getParent()).getChildAt(((LinearLayout) containerSection.getParent()).getChildCount() - 2).getWidth());

                View view2 = new View(getActivity());
                view2.setLayoutParams(new LinearLayout.LayoutParams(Math.round(rightFix), 0));
                ((LinearLayout) containerSection.getParent()).addView(view2);
            }
        };
        // Cancelled in onDestroyView if it is still pending.
        rightSpaceHandler.postDelayed(rightSpaceRunnable, 500);

        // Registered only after left is set and the sections exist, so onScrollChanged always has
        // both.
        timelineScrollBar.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    /**
     * Treats every child of containerSection as a section layout holding both text views; the
     * spacers go into the parent instead, so this holds.
     */
    private void refreshTimeline() {
        // Refresh
        for (int i = 0; i < containerSection.getChildCount(); i++) {
            LinearLayout sectionView = (LinearLayout) containerSection.getChildAt(i);

            if (i == currentIndex) {
                sectionView.findViewById(R.id.txtText).setVisibility(View.GONE);
                sectionView.findViewById(R.id.txtTextSelected).setVisibility(View.VISIBLE);
            } else {
                sectionView.findViewById(R.id.txtText).setVisibility(View.VISIBLE);
                sectionView.findViewById(R.id.txtTextSelected).setVisibility(View.GONE);
            }
        }
    }

    /**
     * runOnUiThread runs at once when called on the UI thread, which covers every caller here.
     * currentIndex is read when the runnable runs.
     */
    private void loadData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonObject data = (JsonObject) parametersJson.get(currentIndex);

                String title = data.get("title").getAsString();
                String text = data.get("text").getAsString();

                txtTitle.setText(title);
                txtText.setText(text);
                txtText.scrollTo(0, 0);

                String imageUrl = data.get("image").getAsString();
                String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageUrl;

                btnImage.setImageURI(Uri.parse("file://" + pathImage));
            }
        });
    }

    private void scrollToSection(boolean fromBtn) {
        LinearLayout sectionView = (LinearLayout) containerSection.getChildAt(currentIndex);
        Rect myViewRect = new Rect();
        sectionView.getGlobalVisibleRect(myViewRect);

        // Section offset from the anchor, e.g. section x 700 with left 400 gives 300.
        int actualLeft = Math.round(myViewRect.left - left);

        float aspect = (float)ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().widthPixels / ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().heightPixels;

        // Continuing the example, a tap makes 320; with scrollX 100 the target is 420, which
        // leaves the section 20 px left of the title.
        if (fromBtn && actualLeft > 0) {
            actualLeft += 20;
        }
        else if ((aspect > 0.74 && aspect < 0.77) || (aspect > 1.25 && aspect < 1.45)) {
            actualLeft += 30;
        }
        else {
            actualLeft += 50;
        }

        // Converts the relative offset into an absolute scroll position for smoothScrollTo.
        actualLeft += timelineScrollBar.getScrollX();

        timelineScrollBar.smoothScrollTo(actualLeft, 0);
    }

    @Override
    public void onScrollChanged() {
        if (!fromButtonClick) {
            // The start value 9999 means index stays -1 only when there are no sections. The
            // strict < keeps the earlier section on ties.
            int index = -1; float diff = 9999;
            for (int i = 0; i < containerSection.getChildCount(); i++) {
                LinearLayout sectionView = (LinearLayout) containerSection.getChildAt(i);

                Rect myViewRect = new Rect();
                sectionView.getGlobalVisibleRect(myViewRect);

                if (Math.abs(myViewRect.left - left) < diff) {
                    diff = Math.abs(myViewRect.left - left);
                    index = i;
                }
            }

            // On a new nearest section, the highlight moves at once, but loading and snapping wait
            // 500 ms. Every further scroll event cancels and restarts that wait.
            if (index != -1 && currentIndex != index) {
                if (loadHandler != null && loadRunnable != null) {
                    loadHandler.removeCallbacks(loadRunnable);
                }
                if (snapHandler != null && snapRunnable != null) {
                    snapHandler.removeCallbacks(snapRunnable);
                }

                currentIndex = index;
                refreshTimeline();

                loadHandler = new Handler();
                loadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        scrollToSection(false);
                    }
                };
                loadHandler.postDelayed(loadRunnable, 500);
            }
            else if (currentIndex == index) {
                if (snapHandler != null && snapRunnable != null) {
                    snapHandler.removeCallbacks(snapRunnable);
                }

                snapHandler = new Handler();
                snapRunnable = new Runnable() {
                    @Override
                    public void run() {
                        scrollToSection(false);
                    }
                };
                snapHandler.postDelayed(snapRunnable, 500);
            }
        }
    }

}
