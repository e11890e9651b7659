/*
 * Tests the QR scanner reached through the menu. The hint appears and hides on a timer. Decoded
 * codes are generated as bitmaps by qr() and fed to BarcodeFragment.decode. Plain text and an ftp
 * link start nothing, while an https link opens the browser with the exact URI.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;

import static com.garterio.garterio.ContentServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class QrCodeScannerTest extends AppTest {

    @Test
    public void linksOpenTheBrowserAndTheHintComesAndGoes() throws Exception {
        try (ContentServer server = new ContentServer()) {
            installCover(server, ContentServer.cover(1, "Brochure", null), "{\"wtc\":\"c.wtc\",\"modules\":[]}", new HashMap<>());
            MainActivity main = startMain();
            clickMenu(main, "QR code scanner");
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BarcodeFragment);
            BarcodeFragment scanner = (BarcodeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

            TextView hint = main.findViewById(R.id.txtHintText);
            assertEquals(app().getString(R.string.qr_code_hint), hint.getText().toString());
            // The idle steps add up: at 4 s the hint is visible, at 5 s it is gone, at 19 s it is
            // still gone and at 20 s it is visible again.
            int[] seconds = {4, 1, 14, 1};
            int[] visibility = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
            for (int i = 0; i < seconds.length; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds[i]));
                assertEquals(visibility[i], hint.getVisibility());
            }

            scanner.decode(qr("hello world"));
            scanner.decode(qr("ftp://example.org/file"));
            // Neither the plain text nor the ftp link started any activity.
            assertNull(nextStartedActivity());
            scanner.decode(qr("https://example.org/offer?id=7"));
            Intent browser = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse("https://example.org/offer?id=7"), browser.getData());
        }
    }

    /**
     * Encodes the text as a 200 by 200 QR matrix with ZXing and copies it pixel by pixel into an
     * ARGB_8888 bitmap: set modules black, the rest white.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
