package com.garterio.garterio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garterio.garterio.model.Cover;

/**
 * Main screen: a top bar with the menu or back button, the content fragments in R.id.container,
 * a hint line over them, and the navigation menu in the left drawer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These are public because the content fragments reach the drawer, the menu fragment and the
     * back button through them.
     */
    public DrawerLayout mDrawerLayout;
    public NavigationMenuFragment navigationMenuFragment;
    public View btnBack;

    private View btnMenu;
    private Toolbar toolbar;
    private TextView txtHint;
    /**
     * Written only by showReplay and read in onPrepareOptionsMenu.
     */
    private boolean replayVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before inflating the layout so the strings come in the chosen language.
        ToyotaExploreApplication.getInstance().setLanguage();

        // The scanner reads the stored covers from here, also when the start found its culture current.
        Cover.covers = Cover.getCoversFromDatabase();

        setContentView(R.layout.activity_main);

        // The menu fragment is inflated with the layout and has already queued the scanner, which
        // reads this field once the transaction runs in onStart.
        navigationMenuFragment = (NavigationMenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigationMenu);

        ToyotaExploreApplication.getInstance().setImmersiveMode(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the options menu with the replay item is shown in
        // it.
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        txtHint = (TextView) findViewById(R.id.txtHintText);
        btnMenu = findViewById(R.id.btnMenu);
        btnBack = findViewById(R.id.btnBack);

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationMenuFragment.popBack();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through popBack, like the on-screen back button. super is not called, so the
        // system does not finish the activity here.
        navigationMenuFragment.popBack();
    }

    public void setToolbarTitle(String title) {
        ToyotaExploreApplication.getInstance().setToolbarTitle(title, toolbar, this);
    }

    /**
     * The back button takes the place of the menu button, and the other way round.
     */
    public void setVisibleBackButton(boolean visible) {
        btnBack.setVisibility(visible ? View.VISIBLE : View.GONE);
        btnMenu.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void clearBackStack() {
        // Queued rather than immediate: the scanner calls this from onCreate, while a transaction
        // is running.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showHintText(String text) {
        txtHint.setText(text);
        txtHint.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the hint if it is the given text; "" hides whatever hint is shown.
     */
    public void hideHintText(String text) {
        // text must not be null.
        if (text.isEmpty() || text.equals(txtHint.getText().toString())) {
            txtHint.setText("");
            txtHint.setVisibility(View.GONE);
        }
    }

    public void showReplay(boolean show) {
        replayVisible = show;
        // This makes onPrepareOptionsMenu run again so the new visibility is applied.
        invalidateOptionsMenu();
    }

    public boolean isReplayVisible() {
        return replayVisible;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // main_menu must contain action_replay, or findItem returns null and this line throws.
        menu.findItem(R.id.action_replay).setVisible(replayVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_replay) {
            replay();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The video module opened its follow-up above itself (saveState), so popping that entry
     * uncovers the video, which plays again.
     */
    private void replay() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Immediate, so the lookup on the next line already finds the uncovered fragment rather
        // than the follow-up.
        fragmentManager.popBackStackImmediate();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof VideoPlayerFragment) {
            ((VideoPlayerFragment) fragment).replay();
        }
        // The replay item is hidden even when the uncovered fragment is not a video player.
        showReplay(false);
    }
}
