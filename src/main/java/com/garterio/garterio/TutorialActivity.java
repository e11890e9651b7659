/*
 * Shows a four-step intro, each step a map of strings and drawable names rendered by updateView.
 * The continue button steps forward through items; on the last step it goes to scanAdvert. The
 * skip menu item and both scan actions open MainActivity in a cleared task. The scan actions first
 * set Culture.getCurrentCulture().isAtl: true for an advert, false for a brochure.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.garterio.model.Culture;
import com.garterio.garterio.ui.CustomTypefaceSpan;
import com.garterio.garterio.ui.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TutorialActivity extends AppCompatActivity {

    private ImageView imgLeft;
    private TextView txtPopupTitle;
    private FontTextView txtText;
    private Button btnContinue;

    /**
     * Steps use the keys title, title_container, text, button and logo. The last step has button2
     * and logo2 instead of text.
     */
    private ArrayList<HashMap<String, String>> items;
    /**
     * Index into items; it only ever increases.
     */
    private int currentItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the stored language before any layout or string is loaded here.
        ToyotaExploreApplication.getInstance().setLanguage();

        setContentView(R.layout.activity_tutorial);

        // Immersive mode
        ((ToyotaExploreApplication)getApplication()).setImmersiveMode(this);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((ToyotaExploreApplication)getApplication()).setToolbarTitle(getString(R.string.app_name), toolbar, this);
        setSupportActionBar(toolbar);

        // Views
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        // Inflates into container, so the findViewById calls below find the tutorial's views.
        getLayoutInflater().inflate(R.layout.tutorial_container_layout, container);

        txtPopupTitle = (TextView) findViewById(R.id.txtTitle);
        txtText = (FontTextView) findViewById(R.id.txtText);
        imgLeft = (ImageView) findViewById(R.id.imgLeft);
        btnContinue = (Button) findViewById(R.id.btnContinue);

        // Tutorial steps
        items = new ArrayList<>();

        HashMap<String, String> item = new HashMap<>();
        item.put("title", getString(R.string.garterio));
        item.put("title_container", getString(R.string.welcome_to_the_app));
        item.put("text", getString(R.string.tutorial_1));
        item.put("button", getString(R.string.how_to_use_app));
        // Logo values are drawable resource names, resolved by getIdentifier in updateView; each
        // must match a drawable in this package.
        item.put("logo", "app_icn");
        items.add(item);

        HashMap<String, String> item2 = new HashMap<>();
        item2.put("title", getString(R.string.how_to_use_garterio));
        item2.put("title_container", getString(R.string.welcome_to_the_app));
        item2.put("text", getString(R.string.tutorial_2));
        item2.put("button", getString(R.string.explore_available_content));
        item2.put("logo", "s2_switch");
        items.add(item2);

        HashMap<String, String> item3 = new HashMap<>();
        item3.put("title", getString(R.string.how_to_use_garterio));
        item3.put("title_container", getString(R.string.welcome_to_the_app));
        item3.put("text", getString(R.string.tutorial_3));
        item3.put("button", getString(R.string.start_exploring));
        item3.put("logo", "exp_icn");
        items.add(item3);

        HashMap<String, String> item4 = new HashMap<>();
        item4.put("title", getString(R.string.how_to_use_garterio));
        item4.put("title_container", getString(R.string.what_to_scan));
        item4.put("button", getString(R.string.scan_an_advert));
        item4.put("button2", getString(R.string.scan_a_brochure));
        item4.put("logo", "s4_select_advert");
        item4.put("logo2", "s4_select_brochure");
        items.add(item4);

        // Load UI
        updateView(items.get(currentItem));
    }

    public void updateView(HashMap<String, String> item) {
        // A button2 key marks the two-choice step: the text block is hidden and the second image
        // and button are shown. Steps only go forward, so this state is never undone.
        if (item.containsKey("button2")) {
            findViewById(R.id.containerText).setVisibility(View.GONE);
            findViewById(R.id.containerImage2).setVisibility(View.VISIBLE);

            int imageId = getResources().getIdentifier(item.get("logo2"), "drawable", ToyotaExploreApplication.getInstance().getApplicationContext().getPackageName());
            ((ImageView) findViewById(R.id.containerImage2).findViewById(R.id.imgRight)).setImageDrawable(getResources().getDrawable(imageId));
            ((Button) findViewById(R.id.containerImage2).findViewById(R.id.btnContinue2)).setText(item.get("button2"));
        }
        else {
            txtText.setText(item.get("text"));
        }

        setTitle(item.get("title"));
        txtPopupTitle.setText(item.get("title_container"));

        int imageId = getResources().getIdentifier(item.get("logo"), "drawable", ToyotaExploreApplication.getInstance().getApplicationContext().getPackageName());
        imgLeft.setImageDrawable(getResources().getDrawable(imageId));

        btnContinue.setText(item.get("button"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tutorial_menu, menu);

        super.onCreateOptionsMenu(menu);

        // Posted so it runs after the menu item views exist; findViewById for action_skip needs
        // them.
        Handler fontHandler = new Handler();
        fontHandler.post(new Runnable() {
            @Override
            public void run() {
                ActionMenuItemView mainMenuItem = (ActionMenuItemView)findViewById(R.id.action_skip);

                SpannableString s = new SpannableString(getString(R.string.skip));
                s.setSpan(new CustomTypefaceSpan(TutorialActivity.this, getString(R.string.font_toyota_bold)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.top_bar_text_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mainMenuItem.setAllCaps(false);
                // getDimension returns pixels; dividing by density gives the dp number, which
                // setTextSize then takes as sp.
                int sp = (int)(getResources().getDimension(R.dimen.toolbar_text_size) / getResources().getDisplayMetrics().density);
                mainMenuItem.setTextSize(sp);
                mainMenuItem.setTitle(s);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_skip) {
            skip(null);
        }

        // Every item counts as handled, not just skip.
        return true;
    }

    public void continueAction(View v) {
        // On the last step the main button does not advance but scans an advert.
        if (currentItem == items.size()-1) {
            scanAdvert();
        }
        else {
            currentItem++;
            updateView(items.get(currentItem));
        }
    }

    public void scanAdvert() {
        // Sets isAtl to true before leaving; scanBrochure sets it to false.
        Culture.getCurrentCulture().isAtl = true;

        skip(null);
    }

    public void scanBrochure(View view) {
        Culture.getCurrentCulture().isAtl = false;

        skip(view);
    }

    public void skip(View v) {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK drops the current task, so Back from MainActivity does not
        // return here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

}
