/*
 * Builds menu entries from two parallel string-array resources, one of titles and one of actions.
 * Three actions are shown only under certain conditions, and every other action is always listed.
 */
package com.garterio.garterio.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garterio.garterio.R;
import com.garterio.garterio.model.Culture;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation item.
 */
public class NavigationItem {
    private String title;
    private String action;

    public NavigationItem(String title, String action) {
        setTitle(title);
        setAction(action);
    }

    public static List<NavigationItem> getNavigation(Context context){
        List<NavigationItem> items = new ArrayList<>();
        // Titles drive the loop, so the actions array must be at least as long, with matching
        // order.
        String[] navigationItemsTitles = context.getResources().getStringArray(R.array.navigation_items_titles);
        String[] navigationItemsActions = context.getResources().getStringArray(R.array.navigation_items_actions);

        // The stored location preference is read, falling back to "default" when unset.
        String country = PreferenceManager.getDefaultSharedPreferences(context).getString("location","default");

        for (int i = 0; i < navigationItemsTitles.length; i++){

            if (navigationItemsActions[i].equals("change_language")){
                // The check is case-insensitive on the ending: a location ending in "BE" adds the
                // entry, while "default" does not.
                if (country.toLowerCase().endsWith("ch") || country.toLowerCase().endsWith("be")){
                    items.add(new NavigationItem(navigationItemsTitles[i], navigationItemsActions[i]));
                }
            }else if (navigationItemsActions[i].equals("switch_brochure")) {
                // isAtl decides between these two entries, so each menu holds exactly one of
                // "switch_brochure" and "switch_advert".
                if (!Culture.getCurrentCulture().isAtl) {
                    items.add(new NavigationItem(navigationItemsTitles[i], navigationItemsActions[i]));
                }
            }else if (navigationItemsActions[i].equals("switch_advert")){
                if (Culture.getCurrentCulture().isAtl) {
                    items.add(new NavigationItem(navigationItemsTitles[i], navigationItemsActions[i]));
                }
            }else{
                items.add(new NavigationItem(navigationItemsTitles[i], navigationItemsActions[i]));
            }

        }
        return items;
    }

    /**
     * Returns the position in the unfiltered actions array, which can differ from the position in
     * the filtered list from getNavigation; -1 means not found.
     */
    public static int getIndexOfAction(Context context, String action){
        String[] navigationItemsActions = context.getResources().getStringArray(R.array.navigation_items_actions);
        for (int i = 0; i < navigationItemsActions.length; i++){
            if(navigationItemsActions[i].equals(action)){
                return i;
            }
        }
        return -1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

}
