/*
 * Reads the module's JSON parameters to play a video from the app's files folder on a loop and to
 * build one Target per hotspot entry. It hands the targets and a reference frame size chosen from
 * the screen aspect to HotspotManager, which calls send with a Target when one is tapped.
 * openHotspot then opens the target module on top and sets isToOpenModule, which picks the branch
 * onDestroyView takes. A back-stack listener shows the hotspots again when the stack changes.
 */
package com.garterio.garterio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.CallbackInterface;
import com.garterio.garterio.util.HotspotManager;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Target;

import java.util.ArrayList;

/**
 * Plays the module's cinemagraph, a looping video, with its hotspots laid over it; a hotspot opens
 * its target module above this one.
 */
public class CinemagraphFragment extends ModuleFragment implements CallbackInterface {

    private HotspotManager hotspotManager;

    private boolean isToOpenModule;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cinemagraph, container, false);

        // Without a module the inflated layout is returned with no video and no hotspots.
        if (module != null) {
            JsonObject parameters = (JsonObject) new JsonParser().parse(module.parameters);

            VideoView videoView = (VideoView) v.findViewById(R.id.videoView);
            // The path is filesDir/baseUrl/url, for example files/m12/clip.mp4 for baseUrl "m12"
            // and url "clip.mp4". parameters must contain "url".
            videoView.setVideoPath(ToyotaExploreApplication.getInstance().getFilesDir() + "/" + module.baseUrl + "/" + parameters.get("url").getAsString());
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is set in onPrepared because the MediaPlayer is only handed out once
                    // the video is ready. This makes the clip restart on its own.
                    mp.setLooping(true);
                    mp.start();
                }
            });

            // Hotspots are {x, y, target, image} in image pixels; without an image the default
            // marker is drawn.
            ArrayList<Target> targets = new ArrayList<>();
            if (parameters.has("hotspots")) {
                for (JsonElement element : parameters.getAsJsonArray("hotspots")) {
                    JsonObject hotspot = element.getAsJsonObject();
                    Target target = new Target();
                    // Each hotspot entry needs x, y and target. Gson's get returns null for an
                    // absent key, so getAsFloat or getAsInt would throw.
                    target.x = hotspot.get("x").getAsFloat();
                    target.y = hotspot.get("y").getAsFloat();
                    target.targetModuleId = hotspot.get("target").getAsInt();
                    if (hotspot.has("image")) {
                        target.image = hotspot.get("image").getAsString();
                    }
                    targets.add(target);
                }
            }

            // Same coordinate spaces as PanoramicViewFragment: 2048x1433 near 3:4 or between 1.25
            // and 1.45, else 2208x1132.
            float deviceAspect = (float) getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().heightPixels;
            // A 1080x1440 screen gives 0.75 and a 2048x1536 screen gives 1.33, both in the
            // 2048x1433 space. A 1920x1080 screen gives 1.78, which uses 2208x1132.
            boolean isStandardSpace = (deviceAspect > 0.74 && deviceAspect < 0.77) || (deviceAspect > 1.25 && deviceAspect < 1.45);

            hotspotManager = new HotspotManager(activity, (RelativeLayout) v.findViewById(R.id.hotspotsView), videoView, targets, this);
            hotspotManager.setHotspot(null);
            hotspotManager.loadHotspots(targets, isStandardSpace ? 2048 : 2208, isStandardSpace ? 1433 : 1132, true);
        }

        return v;
    }

    @Override
    public void send(Object obj, Error error) {
        // Other objects and any error are ignored.
        if (obj instanceof Target) {
            openHotspot((Target) obj);
        }
    }

    public void openHotspot(Target target) {
        // The flag is set before the module opens, because opening it destroys this view and
        // onDestroyView reads the flag then.
        this.isToOpenModule = true;

        activity.navigationMenuFragment.openContentModule(Module.getModuleById(target.targetModuleId), true, true, new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Removes itself, so the hotspots are shown again once.
                activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                hotspotManager.showHotspotsView(true);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // As in PanoramicViewFragment: once a hotspot opened another module, the module stack is
        // left alone.
        try {
            // Any exception from either teardown path is swallowed, so destroying the view never
            // throws.
            if (!this.isToOpenModule) {
                super.onDestroyView();
            } else {
                superOnDestroyView();
            }
        } catch (Exception e) {
        }
    }
}
