package com.abhi.barcode.frag.libv2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Plain stand-in for the barcode fragment library's scanner fragment. There is no camera: its view
 * is a dark preview placeholder, and decode takes the picture the camera would have seen, decodes
 * it with ZXing on the calling thread and hands any code found to the handler.
 */
public class BarcodeFragment extends Fragment {

    private IScanResultHandler scanResultHandler;

    public void setScanResultHandler(IScanResultHandler handler) {
        this.scanResultHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.rgb(24, 24, 24));
        return preview;
    }

    /**
     * A picture with no readable code gives nothing.
     */
    public void decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Result result;
        try {
            result = new MultiFormatReader().decode(bitmap);
        } catch (NotFoundException e) {
            return;
        }
        if (scanResultHandler != null)
            scanResultHandler.scanResult(new ScanResult(result));
    }
}
