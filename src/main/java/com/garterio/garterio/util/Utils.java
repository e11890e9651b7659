package com.garterio.garterio.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garterio.garterio.ToyotaExploreApplication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for locale, module zips and files, bitmaps and module text.
 */
public class Utils {
    /**
     * Longest side, in pixels, that loadBitmapLowRes keeps a picture under.
     */
    private static final int LOW_RES_MAX_SIZE = 1024;
    /**
     * Used both as the padding on each side and as the blur radius, in pixels.
     */
    private static final int GLOW_RADIUS = 12;
    private static final int GLOW_COLOR = Color.WHITE;

    /**
     * Switches the default locale and the application's resources to the language, keeping the
     * current country.
     */
    public static void changeLanguage(String language) {
        // For example, "fr" with the current country CH gives fr_CH.
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        Resources resources = ToyotaExploreApplication.getInstance().getResources();
        // The configuration is copied, so the resources' own one is only changed through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Extracts folder + zipName into folder, subfolders included; entries that would land outside
     * folder are skipped. Returns false if reading or writing failed.
     */
    public static boolean unpackZip(String folder, String zipName) {
        // folder is joined to zipName as text, so it must end with a separator, as in "a/" +
        // "b.zip".
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(folder + zipName)))) {
            // The trailing separator keeps a sibling such as "a/mod2/x" from passing the prefix
            // test for "a/mod".
            String root = new File(folder).getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                // Names with "../" or absolute paths resolve outside the folder and are skipped
                // without an error.
                if (!file.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created because a zip may list files without their directory
                // entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // zip.read only reads the current entry and returns -1 at its end.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the file's text read as UTF-8, or null if it cannot be read.
     */
    public static String loadJsonFromFile(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read into memory in one array.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            // An unsupported charset name is an IOException, so it would also return null.
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when the file is missing or not a picture.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the picture halved as often as needed to keep its longest side within
     * LOW_RES_MAX_SIZE; null when the file is missing or not a picture.
     */
    public static Bitmap loadBitmapLowRes(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are read. For a missing or bad file outWidth is -1, the loop does not
        // run and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For example, a 3000x2000 picture needs 3000 -> 1500 -> 750, so sampleSize becomes 4 and
        // it decodes to 750x500.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > LOW_RES_MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns a copy of the picture, GLOW_RADIUS pixels bigger on each side, with a blurred halo
     * of its shape drawn behind it.
     */
    public static Bitmap setGlow(Bitmap bitmap) {
        Bitmap glow = Bitmap.createBitmap(bitmap.getWidth() + 2 * GLOW_RADIUS,
                bitmap.getHeight() + 2 * GLOW_RADIUS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(glow);
        Paint paint = new Paint();
        paint.setColor(GLOW_COLOR);
        // OUTER draws only the blur outside the shape, so the halo does not cover the picture.
        paint.setMaskFilter(new BlurMaskFilter(GLOW_RADIUS, BlurMaskFilter.Blur.OUTER));
        // extractAlpha keeps only the shape, so it is filled with the paint's white.
        canvas.drawBitmap(bitmap.extractAlpha(), GLOW_RADIUS, GLOW_RADIUS, paint);
        // The picture is drawn on top, at the same offset as its halo.
        canvas.drawBitmap(bitmap, GLOW_RADIUS, GLOW_RADIUS, null);
        return glow;
    }

    /**
     * Turns module text into HTML for Html.fromHtml, keeping its line breaks.
     */
    public static String formatTextImageModuleText(String text) {
        // "\r\n" is replaced first; otherwise a stray "\r" would stay before each <br/>. Markup
        // already in the text passes through as HTML.
        return text.replace("\r\n", "<br/>").replace("\n", "<br/>");
    }
}
