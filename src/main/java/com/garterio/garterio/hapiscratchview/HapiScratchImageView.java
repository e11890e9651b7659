package com.garterio.garterio.hapiscratchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView under a mask that the finger rubs away; reports the revealed share of the mask to a
 * RevealListener. With an empty mask the view stays see-through but the share is still counted.
 */
public class HapiScratchImageView extends ImageView {
    /**
     * About this many mask pixels, on an even grid, are checked to compute the revealed share.
     */
    private static final int SAMPLES = 10000;
    /**
     * Stroke width in dp, shared by every instance; scaled by the display density when drawn.
     */
    private static float strokeSize = 10.0F;

    /**
     * The cover picture, or null for an empty mask that is tracked but not drawn.
     */
    private Bitmap maskImage;
    /**
     * Null until one of the initWithMask methods has run.
     */
    private Bitmap mask;
    private Canvas maskCanvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * The sampled covered count right after the mask was built; 0 when the picture is fully
     * transparent, in which case the share counts as 1.
     */
    private int coveredAtStart;
    private float revealedShare;
    /**
     * Makes onRevealed fire once per mask; createMask resets it.
     */
    private boolean revealed;
    private RevealListener revealListener;

    public HapiScratchImageView(Context context) {
        super(context);
        // CLEAR makes the strokes set mask pixels to transparent instead of painting over them.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public static void setStrokeSize(float size) {
        strokeSize = size;
    }

    public void setRevealListener(RevealListener listener) {
        revealListener = listener;
    }

    /**
     * Shows a fully transparent picture of the given size.
     */
    public void setEmptyImageBitmap(float width, float height) {
        // Both sizes must round to at least 1, or createBitmap throws.
        setImageBitmap(Bitmap.createBitmap(Math.round(width), Math.round(height), Bitmap.Config.ARGB_8888));
    }

    /**
     * Covers the view with the picture, stretched to the view's size.
     */
    public void initWithMaskImage(Bitmap image) {
        maskImage = image;
        // Before layout the view is 0 wide, so the mask takes the picture's own size until
        // onSizeChanged rebuilds it.
        createMask(getWidth() > 0 ? getWidth() : image.getWidth(), getHeight() > 0 ? getHeight() : image.getHeight());
    }

    /**
     * Tracks a fully covering mask of the view's size, or of the given size until the view is
     * laid out, without drawing it.
     */
    public void initWithMaskEmptyImage(float width, float height) {
        maskImage = null;
        createMask(getWidth() > 0 ? getWidth() : Math.round(width), getHeight() > 0 ? getHeight() : Math.round(height));
    }

    /**
     * Rebuilds the mask at the laid-out size so strokes in view pixels land on mask pixels.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change before any init creates no mask. A rebuild wipes earlier strokes and
        // resets the share.
        if (mask != null && w > 0 && h > 0) {
            createMask(w, h);
        }
    }

    private void createMask(int width, int height) {
        mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(mask);
        if (maskImage != null) {
            // A null source rectangle scales the whole picture into the destination.
            maskCanvas.drawBitmap(maskImage, null, new Rect(0, 0, width, height), null);
        } else {
            // Filled opaque so every sample counts as covered; onDraw never draws it while
            // maskImage is null.
            mask.eraseColor(Color.BLACK);
        }
        coveredAtStart = countCovered();
        revealedShare = 0;
        revealed = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mask != null && maskImage != null) {
            canvas.drawBitmap(mask, 0, 0, null);
        }
    }

    /**
     * Event coordinates are taken from the raw screen point, as a parent may pass its own event
     * on unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mask == null) {
            // Touches are consumed even before init, so the parents do not get them.
            return true;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The width is fixed per stroke, for example 10 dp at density 3 gives 30 px; a new
                // size applies from the next finger-down.
                erasePaint.setStrokeWidth(strokeSize * getResources().getDisplayMetrics().density);
                path.reset();
                path.moveTo(x, y);
                // A zero-length segment with round caps erases a dot where the finger lands.
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Cancel and other pointer actions are consumed without erasing.
                return true;
        }
        maskCanvas.drawPath(path, erasePaint);
        // Each segment is drawn once; the next one starts at the current point.
        path.reset();
        path.moveTo(x, y);
        invalidate();
        updateRevealedShare();
        return true;
    }

    private void updateRevealedShare() {
        // For example, 10000 samples covered at the start and 2500 still covered gives 0.75.
        float share = coveredAtStart == 0 ? 1 : 1 - (float) countCovered() / coveredAtStart;
        // An unchanged share is not sent again. Without a listener nothing is stored or sent.
        if (share == revealedShare || revealListener == null) {
            return;
        }
        revealedShare = share;
        revealListener.onRevealPercentChangedListener(this, share);
        // A share of 1 only means every sampled pixel is clear; pixels between samples may still
        // be covered.
        if (share >= 1 && !revealed) {
            revealed = true;
            revealListener.onRevealed(this);
        }
    }

    /**
     * Counts the not fully cleared mask pixels on a sampling grid.
     */
    private int countCovered() {
        // For example, 1080x1920 gives sqrt(207.36) = 14, so 77 x 137 = 10549 samples. Masks of
        // 10000 pixels or fewer use step 1, which checks every pixel.
        int step = Math.max(1, (int) Math.sqrt((double) mask.getWidth() * mask.getHeight() / SAMPLES));
        int covered = 0;
        // Starting at step / 2 puts each sample in the middle of its cell.
        for (int y = step / 2; y < mask.getHeight(); y += step) {
            for (int x = step / 2; x < mask.getWidth(); x += step) {
                if (Color.alpha(mask.getPixel(x, y)) != 0) {
                    covered++;
                }
            }
        }
        return covered;
    }
}
