/*
 * Builds a two-row filter bar with a top row of one button per ItemsFilter and a bottom row of the
 * chosen filter's options, inside a HorizontalScrollView scrolled by prev/next arrow buttons.
 * loadTopData fills the top row and clicks its first button, which hands that filter to
 * callbackInterface. loadBottomData rebuilds the bottom row, showing only options accepted by
 * callbackCheckCombination, re-clicks the stored selection and rewires the scroll listener that
 * shows or hides the arrows. Bottom options show selection either by selected state (text-only) or
 * by swapping in a processed copy of their image.
 */
package com.garterio.garterio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garterio.garterio.MainActivity;
import com.garterio.garterio.R;
import com.garterio.garterio.ToyotaExploreApplication;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.ui.FontButtonNoEffect;

import java.util.ArrayList;

public class BottomBarManager {

    /**
     * Top children are LinearLayouts and bottom children RelativeLayouts, each wrapping a
     * FontButtonNoEffect at index 0; the casts in the remove and performClick code depend on this.
     */
    private LinearLayout bottomBarTopContainer, bottomBarBottomContainer;
    private CallbackInterface callbackInterface;
    private CallbackCheckCombination callbackCheckCombination;
    private ArrayList<ItemsFilter> items;
    private Module module;
    private MainActivity mainActivity;

    private ImageButton btnPrev, btnNext;

    /**
     * Pixels moved per arrow click; smoothScrollTo clamps the target, so at scrollX 150 a prev
     * click asks for -250 and stops at 0.
     */
    private int arrowsScrollValue = 400;
    /**
     * Kept so the next loadBottomData can detach it before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public BottomBarManager
            (
                    MainActivity activity,
                    Module module,
                    LinearLayout bottomBarTopContainer,
                    LinearLayout bottomBarBottomContainer,
                    ImageButton btnPrev,
                    ImageButton btnNext,
                    ArrayList<ItemsFilter> items,
                    CallbackInterface callbackInterface,
                    CallbackCheckCombination callbackCheckCombination) {
        this.bottomBarTopContainer = bottomBarTopContainer;
        this.bottomBarBottomContainer = bottomBarBottomContainer;
        this.callbackInterface = callbackInterface;
        this.callbackCheckCombination = callbackCheckCombination;
        this.mainActivity = activity;
        this.module = module;
        this.items = items;

        this.btnPrev = btnPrev;
        this.btnNext = btnNext;

        // Both arrows stay hidden until updateNavigationArrows has measured the scroll view.
        showLeftArrow(false);
        showRightArrow(false);

        // The arrow handlers require bottomBarBottomContainer's parent to be a
        // HorizontalScrollView, or the cast throws on click.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HorizontalScrollView) bottomBarBottomContainer.getParent()).smoothScrollTo((((HorizontalScrollView) bottomBarBottomContainer.getParent()).getScrollX() - arrowsScrollValue), 0);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HorizontalScrollView) bottomBarBottomContainer.getParent()).smoothScrollTo((((HorizontalScrollView) bottomBarBottomContainer.getParent()).getScrollX() + arrowsScrollValue), 0);
            }
        });
    }

    /**
     * The top container is not cleared here, so a second call appends a second set of buttons.
     */
    public void loadTopData()
    {
        for (int i=0; i<items.size(); i++)
        {
            ItemsFilter item = items.get(i);

            View button = mainActivity.getLayoutInflater().inflate(R.layout.top_bar_button, null);
            FontButtonNoEffect btnTopSection = button.findViewById(R.id.btnTopSection);

            btnTopSection.setText(item.name);
            // Every button starts selected; the click after the loop clears all but the first.
            btnTopSection.setSelected(true);
            btnTopSection.object = item;

            btnTopSection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FontButtonNoEffect btn = (FontButtonNoEffect) v;
                    removeTopSelected();
                    btn.setSelected(true);
                    callbackInterface.send(btn.object, null);
                }
            });

            bottomBarTopContainer.addView(button);
        }

        // With an empty items list getChildAt(0) returns null, and the resulting exception is only
        // printed.
        try
        {
            ((LinearLayout)bottomBarTopContainer.getChildAt(0)).getChildAt(0).performClick();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void showLeftArrow(boolean status)
    {
        if (status)
            btnPrev.setVisibility(View.VISIBLE);
        else
            btnPrev.setVisibility(View.INVISIBLE);
    }

    public void showRightArrow(boolean status)
    {
        if (status)
            btnNext.setVisibility(View.VISIBLE);
        else
            btnNext.setVisibility(View.INVISIBLE);
    }

    public void removeTopSelected()
    {
        for (int i=0; i<bottomBarTopContainer.getChildCount(); i++)
        {
            FontButtonNoEffect button = (FontButtonNoEffect) ((LinearLayout) bottomBarTopContainer.getChildAt(i)).getChildAt(0);
            button.setSelected(false);
        }
    }

    /**
     * Image options get their plain image reloaded from filesDir/baseUrl/btnUrl, dropping the
     * processed copy set on click; text-only options just lose their selected state.
     */
    public void removeBottomSelected()
    {
        for (int i=0; i<bottomBarBottomContainer.getChildCount(); i++)
        {
            FontButtonNoEffect button = (FontButtonNoEffect) ((RelativeLayout) bottomBarBottomContainer.getChildAt(i)).getChildAt(0);

            // An empty btnUrl marks an option without an image.
            if (!((Item) button.object).btnUrl.equals(""))
            {
                final String path = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + module.baseUrl + "/" +  ((Item)button.object).btnUrl;

                Bitmap bitmap = BitmapFactory.decodeFile(path);
                final BitmapDrawable bdrawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
                button.setBackground(bdrawable);
            }
            else
                button.setSelected(false);
        }
    }

    public void removeBottomAllButtons()
    {
        bottomBarBottomContainer.removeAllViewsInLayout();
    }

    /**
     * Clears the bottom row, adds one button per shown option, selects the stored option, then
     * resets scrolling and arrows.
     */
    public void loadBottomData(ItemsFilter itemsFilter)
    {
        removeBottomAllButtons();

        // The stored index counts all options, but hidden ones get no child; e.g. options A,B,C,D
        // with index 3 and B hidden gives 2, D's child position.
        int indexSelected = itemsFilter.indexSelected;

        for (int i=0; i<itemsFilter.option.size(); i++)
        {
            final Item item = itemsFilter.option.get(i);

            RelativeLayout button = (RelativeLayout) mainActivity.getLayoutInflater().inflate(R.layout.bottom_bar_button, null);
            final FontButtonNoEffect btnBottomSection = button.findViewById(R.id.btnBottom);

            // Filters with position 1 skip the combination check and show every option.
            if (itemsFilter.position == 1 || callbackCheckCombination.check(item, null))
            {
                btnBottomSection.setText(item.buttonTitle);
                btnBottomSection.setSelected(true);
                btnBottomSection.object = item;

                if (!item.btnUrl.equals(""))
                {
                    final String path = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + module.baseUrl + "/" + item.btnUrl;

                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    final BitmapDrawable bdrawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
                    btnBottomSection.setBackground(bdrawable);

                    // btnColor is hex without the '#', and is applied only to image options;
                    // Color.parseColor throws on a malformed value.
                    if (!item.btnColor.equals(""))
                        btnBottomSection.setTextColor(Color.parseColor("#" + item.btnColor));
                }

                // The index in the full option list, not the child position; the adjustment below
                // maps between the two.
                final int index = i;
                btnBottomSection.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        FontButtonNoEffect btn = (FontButtonNoEffect) v;
                        // Clearing every highlight first leaves only the clicked button marked.
                        removeBottomSelected();

                        if (!((Item) btn.object).btnUrl.equals(""))
                        {
                            final String path =  ToyotaExploreApplication.getInstance().getFilesDir() + "/" + module.baseUrl + "/" +((Item)btn.object).btnUrl;
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            // The selected look is the decoded image passed through Utils.setGlow.
                            final BitmapDrawable bdrawable = new BitmapDrawable(mainActivity.getResources(), Utils.setGlow(bitmap));
                            btn.setBackground(bdrawable);
                        }
                        else
                            btn.setSelected(true);

                        ((Item)btn.object).filter.indexSelected = index;
                        // Sent after the index is stored in the item's filter, so the caller sees
                        // the new selection.
                        callbackInterface.send(btn.object, null);
                    }
                });

                bottomBarBottomContainer.addView(button);
            }
            else
            {
                // Only hidden options before the stored one shift it; if the stored option is
                // itself hidden, the index lands on the next shown option, which gets clicked.
                if (i < itemsFilter.indexSelected)
                    indexSelected--;
            }
        }

        // When the index is past the last child, getChildAt returns null and the exception is
        // swallowed, leaving nothing selected.
        try
        {
            ((RelativeLayout)bottomBarBottomContainer.getChildAt(indexSelected)).getChildAt(0).performClick();
        }
        catch (Exception e)
        {   }

        HorizontalScrollView scrollView = ((HorizontalScrollView) bottomBarBottomContainer.getParent());
        // The listener of the previous load is removed first, so updateNavigationArrows runs once
        // on each scroll change.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                updateNavigationArrows();
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        // A new option set starts at the left edge; this scroll change also fires the listener.
        scrollView.scrollTo(0, 0);

        // Delayed so that getScrollX() and the layout sizes are up to date when the arrows are updated.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateNavigationArrows();
            }
        };
        // 200 ms after the rebuild, once layout has run.
        handler.postDelayed(runnable, 200);
    }

    /**
     * The left arrow appears only after scrolling more than 200 pixels from the start.
     */
    private void updateNavigationArrows() {
        try {
            HorizontalScrollView view = ((HorizontalScrollView) bottomBarBottomContainer.getParent());

            if (view.getScrollX() > 200)
                showLeftArrow(true);
            else
                showLeftArrow(false);

            // E.g. a last child ending at 1500 in an 800-wide view gives 1500-800-200=500, so the
            // right arrow hides once scrollX exceeds 500.
            int scrollOffset = 200;

            // If the right edge of the last child, less the view width and the offset, is below the scroll position, the end is reached, so there is nothing more to scroll to the right.
            if ((view.getChildAt(view.getChildCount() - 1).getRight() - (view.getWidth()) - scrollOffset) < view.getScrollX())
                showRightArrow(false);
            else
                showRightArrow(true);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing child or a non-scroll parent, hides both arrows.
            showLeftArrow(false);
            showRightArrow(false);
        }
    }

    /**
     * Decides whether an option is shown; loadBottomData passes the Item and null for error.
     */
    public interface CallbackCheckCombination {
        boolean check(Object obj, Error error);
    }

}
