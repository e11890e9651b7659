/*
 * Tests PhotoGalleryFragment. A module with one image shows a plain ImageView with the right arrow
 * hidden. A module with two images shows a SliderLayout with the right arrow, and clicking the
 * arrow advances the slider to position 1.
 */
package com.garterio.garterio;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class PhotoGalleryTest extends AppTest {

    @Test
    public void showsOnePictureOrASliderWithArrows() throws Exception {
        try (ContentServer server = new ContentServer()) {
            Map<String, byte[]> files = new HashMap<>();
            files.put("one.png", ContentServer.png(40, 30, Color.RED));
            files.put("two.png", ContentServer.png(40, 30, Color.BLUE));
            // Module 10 has one image and module 11 has two, which selects the two layouts checked
            // below.
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":["
                    + "{\"id\":10,\"type\":\"image\",\"title\":\"One\",\"images\":[{\"url\":\"one.png\"}]},"
                    + "{\"id\":11,\"type\":\"image\",\"title\":\"Two\",\"images\":[{\"url\":\"one.png\"},{\"url\":\"two.png\"}]}]}", files);
            MainActivity main = startMain();

            PhotoGalleryFragment one = open(main, 10, PhotoGalleryFragment.class);
            ImageView picture = one.getView().findViewById(R.id.imgPicture);
            assertEquals(View.VISIBLE, picture.getVisibility());
            assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1));
            // A single picture has nowhere to move, so the right arrow is hidden.
            assertEquals(View.GONE, one.getView().findViewById(R.id.btnRight).getVisibility());

            PhotoGalleryFragment two = open(main, 11, PhotoGalleryFragment.class);
            SliderLayout slider = two.getView().findViewById(R.id.slider);
            assertEquals(View.VISIBLE, slider.getVisibility());
            assertEquals(View.VISIBLE, two.getView().findViewById(R.id.btnRight).getVisibility());
            two.getView().findViewById(R.id.btnRight).performClick();
            // One arrow click moves the slider from position 0 to 1.
            assertEquals(1, slider.getCurrentPosition());
        }
    }
}
