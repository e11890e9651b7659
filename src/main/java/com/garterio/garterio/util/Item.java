/*
 * Plain data holder for one selectable option: its texts, button label, color and link, key, image
 * names, selected state and owning filter.
 */
package com.garterio.garterio.util;

import java.util.ArrayList;

public class Item {
    public int index = 0;
    public String title = "";
    public String subTitle = "";
    public String text = "";
    public String buttonTitle = "";
    public String btnColor = "";
    public String btnUrl = "";
    public String key = "";
    public ArrayList<String> images = new ArrayList<>();
    public boolean isSelected;
    public ItemsFilter filter;
}
