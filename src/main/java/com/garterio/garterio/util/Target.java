/*
 * Marker data: position, size, linked module id, link, image name and match strings; relativePos
 * records whether x and y are already in view space.
 */
package com.garterio.garterio.util;

import java.util.ArrayList;

public class Target {
    public float x;
    public float y;
    public int targetModuleId;
    public String url;
    public String image;
    public ArrayList<String> matches;
    public boolean relativePos;
    public float size = 0;

    public Target(){
        matches = new ArrayList<>();
    }
}
