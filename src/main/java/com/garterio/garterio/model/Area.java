/*
 * Turns a box given in device units, as a centre offset plus width and height, into screen-unit
 * size and the four margins that place it on screen. setDimensions must run first, because the
 * static ratios start at 0 and the float divisions would then give infinity or NaN.
 */
package com.garterio.garterio.model;

public class Area {
    public int target;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;

    public float width;
    public float height;

    private static float ratioX;
    private static float ratioY;

    private static float screenWidth;
    private static float screenHeight;

    public static void setDimensions(float deviceWidth,
                                     float deviceHeight,
                                     float screenWidth,
                                     float screenHeight)
    {
        ratioX = deviceWidth / screenWidth;
        ratioY = deviceHeight / screenHeight;

        Area.screenWidth = screenWidth;
        Area.screenHeight = screenHeight;
    }

    public Area(int target, float width, float height, float offsetX, float offsetY) {
        this.target = target;

        // Example: deviceWidth 2000 and screenWidth 1000 give ratioX 2. Then offsetX 800 and width
        // 400 become x 400 and width 200, so w is 100, marginLeft is 300 and marginRight is 1000 -
        // 500 = 500.
        float x = offsetX / ratioX;
        float y = offsetY / ratioY;
        this.width = width / ratioX;
        this.height = height / ratioY;

        float w = this.width * 0.5f;
        float h = this.height * 0.5f;

        this.marginLeft     = (int) (x - w);
        this.marginRight    = (int) (screenWidth - (x + w));
        this.marginTop      = (int) (y - h);
        this.marginBottom   = (int) (screenHeight - (y + h));
    }
}
