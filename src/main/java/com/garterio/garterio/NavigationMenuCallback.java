package com.garterio.garterio;

/**
 * Receives the action and row index of the navigation menu entry the user picked.
 */
public interface NavigationMenuCallback {
    void navigationItemSelected(String action, int index);
}
