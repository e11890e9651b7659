/*
 * Plain data holder for a named filter: its option items, selected index, position, and current
 * and default keys.
 */
package com.garterio.garterio.util;

import java.util.ArrayList;

public class ItemsFilter {
    public double index = 0;
    public int indexSelected = 0;
    public String name = "";
    public String currentKey = "";
    public String defaultKey = "";
    public int position = 0;
    public ArrayList<Item> option = new ArrayList<>();
}
