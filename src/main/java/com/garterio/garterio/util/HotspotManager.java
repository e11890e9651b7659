/*
 * Places clickable marker buttons on an overlay layout above an image view, moving each target's
 * point from the source image's pixel space into the view's measured space. Each loadHotspots
 * overload clears the overlay and adds one pre-draw listener per target to the image view. Each
 * listener removes itself, stores the image's intrinsic size and the panoramic and cinemagraph
 * flags in shared fields, then calls convertPositions and then createHotspot. Because those fields
 * are shared, they hold whatever the most recent listener wrote. Clicking a marker hides the
 * overlay and passes its target to the callback.
 */
package com.garterio.garterio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garterio.garterio.MainActivity;
import com.garterio.garterio.R;
import com.garterio.garterio.ToyotaExploreApplication;
import com.garterio.garterio.model.Module;

import java.util.ArrayList;

public class HotspotManager {
    private RelativeLayout hotspotsView;
    private Drawable hotspot;
    private MainActivity activity;
    private ArrayList<Target> targets;
    /**
     * Source image size in pixels, written by each pre-draw listener before conversion; it is the
     * numerator of every scale ratio below.
     */
    private int intrinsicWidth;
    private int intrinsicHeight;
    /**
     * Default marker edge in pixels, taken from the hotspot drawable's width; used whenever a
     * target's size is 0 or less.
     */
    private int markerSize;
    //marcadores que vienen del modulo panoramico
    private boolean fromPanoramicModule;
    // marcadores que viene del modulo cinemagrafo
    private boolean fromCinemagraphModule;
    private View imgPicture;
    private CallbackInterface callbackInterface;

    public HotspotManager(MainActivity activity, RelativeLayout hotspotsView, View imgPicture, ArrayList<Target> targets, CallbackInterface callbackInterface) {
        this.activity = activity;
        this.imgPicture = imgPicture;
        this.callbackInterface = callbackInterface;
        this.targets = targets;
        setHotspotsView(hotspotsView);
        // The default drawable is set here, so the image-marker branch of createHotspot runs only
        // after setHotspot(null).
        setHotspot(activity.getResources().getDrawable(R.drawable.hotspot));
        markerSize = getHotspot().getIntrinsicWidth();
        fromPanoramicModule = false;
    }

    public void removeHotspots(){
        if(getHotspotsView() != null)
        {
            getHotspotsView().removeAllViews();
        }
    }

    /**
     * The path must name a decodable image, because decodeFile returns null otherwise and the size
     * read inside the listener then fails.
     */
    public void loadHotspots(ArrayList<Target> targets,final String path){
        removeHotspots();
        this.targets = targets;
        for (int i = 0; i < targets.size(); i++){
            final Target target = targets.get(i);
            // Conversion reads the view's measured size, so it is deferred until just before
            // drawing, when the view has been measured.
            ViewTreeObserver vto = imgPicture.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener makes it run once, so each target gets exactly one
                    // button; returning true lets the frame draw.
                    imgPicture.getViewTreeObserver().removeOnPreDrawListener(this);
                    final Bitmap back = BitmapFactory.decodeFile(path, null);
                    intrinsicWidth = back.getWidth();
                    intrinsicHeight = back.getHeight();
                    // The panoramic flag is cleared only when a default drawable exists; otherwise
                    // it keeps its earlier value.
                    if (getHotspot() != null){
                        fromPanoramicModule = false;
                    }
                    fromCinemagraphModule = false;
                    // Conversion must come first, because createHotspot places the button at the
                    // converted x and y.
                    convertPositions(target);
                    createHotspot(target);
                    return true;
                }
            });
        }
    }

    public void loadHotspots(ArrayList<Target> targets, final int intrinsicWidth, final int intrinsicHeight) {
        removeHotspots();
        this.targets = targets;
        for (int i = 0; i < targets.size(); i++){
            final Target target = targets.get(i);
            ViewTreeObserver vto = imgPicture.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imgPicture.getViewTreeObserver().removeOnPreDrawListener(this);
                    HotspotManager.this.intrinsicWidth = intrinsicWidth;
                    HotspotManager.this.intrinsicHeight = intrinsicHeight;
                    // Here the flag is set only when there is no default drawable; when one
                    // exists, it keeps its earlier value.
                    if (getHotspot() == null){
                        fromPanoramicModule = true;
                    }
                    fromCinemagraphModule = false;
                    convertPositions(target);
                    createHotspot(target);
                    return true;
                }
            });
        }
    }
    /**
     * metodo principal para crear hotspots dependiendo el modulo que se este ejecutando
     */
    public void loadHotspots(ArrayList<Target> targets, final int intrinsicWidth, final int intrinsicHeight, final boolean fromCinemagraph) {
        removeHotspots();
        this.targets = targets;
        for (int i = 0; i < targets.size(); i++){
            final Target target = targets.get(i);
            ViewTreeObserver vto = imgPicture.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imgPicture.getViewTreeObserver().removeOnPreDrawListener(this);
                    HotspotManager.this.intrinsicWidth = intrinsicWidth;
                    HotspotManager.this.intrinsicHeight = intrinsicHeight;
                    // One argument sets both flags, so cinemagraph markers also skip the first
                    // panoramic shift and get the fixed upward shift.
                    fromPanoramicModule = fromCinemagraph;
                    fromCinemagraphModule = fromCinemagraph;
                    convertPositions(target);
                    createHotspot(target);
                    return true;
                }
            });
        }
    }

    /**
     * Metodo para crear el marcador identificado con una imagen
     */
    public void createHotspot(final Target target){

        //instancia del boton del marcador
        ImageButton btn = new ImageButton(activity);
        //validacion para verificar si se debe crear un marcador con imagen o circular

        if (getHotspot() == null && target.image != null) {
            // The image file lives under the base folder of the last module in
            // Module.modulesSelected, so that list must not be empty.
            String imgPath = ToyotaExploreApplication.getInstance().getFilesDir()
                    + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + target.image;
            Bitmap drawableScaled;
            // A positive size gives a square of its rounded value, e.g. 47.6 gives 48 by 48;
            // otherwise markerSize is used.
            if (target.size > 0) {
                drawableScaled = Bitmap.createScaledBitmap(Utils.loadBitmap(imgPath), Math.round(target.size), Math.round(target.size), true);
            }
            else {
                drawableScaled = Bitmap.createScaledBitmap(Utils.loadBitmap(imgPath), markerSize, markerSize, true);
            }

            btn.setImageBitmap(drawableScaled);
        } else if (getHotspot() == null) {
            // After this the drawable is non-null, so any later target in the same load uses it
            // even if it names an image.
            setHotspot(activity.getResources().getDrawable(R.drawable.hotspot));
            btn.setImageDrawable(getHotspot());
        }else {
            btn.setImageDrawable(getHotspot());
        }
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole overlay is hidden before the target goes to the callback, with null as
                // the second argument.
                hotspotsView.setVisibility(View.GONE);
                callbackInterface.send(target, null);
            }
        });
        btn.setTag(target.targetModuleId);
        RelativeLayout.LayoutParams layoutParams;
        if (target.size > 0) {
            // The layout size matches the bitmap size chosen above, so the image fills the button
            // exactly.
            layoutParams = new RelativeLayout.LayoutParams(Math.round(target.size), Math.round(target.size));
        }else {
            layoutParams = new RelativeLayout.LayoutParams(markerSize, markerSize);
        }
        // The coordinates were already moved back by half the marker size, so the marker's center
        // lands on the target point.
        btn.setX(target.x);
        btn.setY(target.y);
        btn.setLayoutParams(layoutParams);
        getHotspotsView().addView(btn);
    }

    /**
     * Conversion de la posicion en la imagen a la posicion en pantalla
     */
    public void convertPositions(Target target) {

        // relativePos makes conversion run once per Target, so reusing the same objects in a later
        // load does not scale them twice. Example: intrinsic width 2000 and view width 1000 give
        // 800 → 400, and a 40 px default marker then gives 380.
        if (!target.relativePos) {
            target.x = getRelativeWidth(target.x);
            target.y = getRelativeHeight(target.y);
            if (target.size > 0) {
                target.x = target.x - target.size / 2;
                target.y = target.y - target.size / 2;
            }else {
                target.x -= markerSize/2;
                target.y -= markerSize/2;
            }
            setImageOffSet(target);
            target.relativePos = true;

        }
    }

    public int getRelativeWidth(float x){
        int realImageWidth = intrinsicWidth;
        int relativeImageWidth = imgPicture.getMeasuredWidth();
        // The ratio is source pixels per view pixel, so dividing by it maps an image coordinate
        // into view space.
        float ratio = ((float) realImageWidth)/relativeImageWidth;
        return Math.round(x / ratio);
    }

    public int getRelativeHeight(float y){
        int realImageHeight = intrinsicHeight;
        int relativeImageHeight = imgPicture.getMeasuredHeight();
        float ratio = ((float) realImageHeight)/relativeImageHeight;
        return Math.round(y/ratio);
    }

    /**
     * Metodo para posicionar el marcador de acuerdo a lo que se visualiza en pantalla
     */
    public void setImageOffSet(Target target){
        // offSetX is half the gap between the view's width and the width the image would have if
        // fitted to the view's height.
        float ratioImage = ((float) intrinsicWidth) / intrinsicHeight;
        float ratioContainer = ((float) imgPicture.getMeasuredWidth()) / imgPicture.getMeasuredHeight();
        double offSetX = getImageOffSetX(ratioImage);

        // A wider view gives a negative offSetX and a positive offSetY. Example: a 2000×1500 image
        // (ratio 1.333) in a 1200×600 view (ratio 2) gives offSetX -200 and offSetY 150.
        if (ratioContainer > ratioImage){
            double offSetY = getImageOffSetY(ratioImage);

            float aspectRatio = ((float)ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().widthPixels)/ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().heightPixels;

            // When the display's width-to-height ratio falls inside either of these ranges,
            // positions stay as scaled.
            if((aspectRatio > 0.74 && aspectRatio < 0.77) || (aspectRatio > 1.25 && aspectRatio < 1.45)) {

            }
            else {
                // Every shift below needs an image taller than 1000 px. In this branch offSetX is
                // negative, so a non-panoramic marker moves up and right by its magnitude: -200
                // moves y up 200 and x right 200.
                if(ratioContainer < 2.3 && intrinsicHeight > 1000) {
                    if(!fromPanoramicModule){
                        target.y += (float) offSetX;
                        target.x -= (float) offSetX;
                    }

                }else if(ratioContainer < 2.7 && intrinsicHeight > 1000){
                    target.y -= (float) offSetY;
                    target.x -= (float) (offSetX/ratioImage);
                }else if(intrinsicHeight > 1000){
                    target.y -= (float) (offSetY/ratioImage);
                    target.x -= (float) (offSetX/ratioContainer);
                }

            }
        }
        else{
            // Here the image spills past the sides, so x is pushed outward in proportion to its
            // distance from the view's center. Example: width 1000, x 750 and offSetX 100 give
            // 250/500 = 0.5, so x becomes 800; a marker at the center does not move.
            float centerXBackground = imgPicture.getMeasuredWidth() / 2.0f;
            float posAbsMarker = target.x - centerXBackground;
            float ratioDesl = posAbsMarker / centerXBackground;
            target.x += (float) (ratioDesl * offSetX);
        }
        if (fromCinemagraphModule){
            // This fixed 50 px lift comes after all other shifts, whichever branch ran.
            target.y -= 50;
        }
    }
    public double getImageOffSetX(float ratioImage){
        float desReal = ratioImage * imgPicture.getMeasuredHeight();
        return (desReal - imgPicture.getMeasuredWidth()) / 2.0f;
    }

    public double getImageOffSetY(float ratioImage){
        // Half of the extra height the image would have if fitted to the view's width; it is
        // negative when the image is shorter.
        float desReal = imgPicture.getMeasuredWidth()/ratioImage;
        return (desReal - imgPicture.getMeasuredHeight()) / 2.0f;
    }

    public Drawable getHotspot() {
        return hotspot;
    }

    public void setHotspot(Drawable hotspot) {
        this.hotspot = hotspot;
    }

    public RelativeLayout getHotspotsView() {
        return hotspotsView;
    }

    public void setHotspotsView(RelativeLayout hotspotsView) {
        this.hotspotsView = hotspotsView;
    }

    /**
     * Metodo encargado de mostrar u ocultar los puntos de interes.
     */
    public void showHotspotsView(boolean show){
        if(show) {
            Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
            // Both fades last 50 ms; visibility changes right after the animation starts, not when
            // it ends.
            anim.setDuration(50);
            hotspotsView.startAnimation(anim);
            hotspotsView.setVisibility(View.VISIBLE);
        }else{
            Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
            anim.setDuration(50);
            hotspotsView.startAnimation(anim);
            hotspotsView.setVisibility(View.GONE);
        }
    }

}
