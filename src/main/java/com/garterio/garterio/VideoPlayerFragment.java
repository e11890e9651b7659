/*
 * Plays a locally stored video named in the module's JSON parameters and decides what happens when
 * it ends. The file path is the app files directory plus the module's baseUrl and the "url" value.
 * On completion, an "openModuleId" opens that module with or without replay, depending on
 * "closeModuleOnVideoEnd". Without one, the video either presses the activity's back button or
 * shows a play button to restart. Teardown differs when the video chains into another module
 * without replay.
 */
package com.garterio.garterio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.ModuleFragment;

public class VideoPlayerFragment extends ModuleFragment {

    private ImageButton imageButton;
    private VideoView videoView;
    /**
     * Set when the parameters contain openModuleId; stays false otherwise.
     */
    private boolean openModule;
    /**
     * True only when closeModuleOnVideoEnd is the string "true", in any case.
     */
    private boolean noReplay;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_video_player, container, false);

        // Without a module the bare layout is returned, and videoView and imageButton stay null.
        if (module != null) {
            JsonParser jsonParser = new JsonParser();
            final JsonObject parametersJson = (JsonObject) jsonParser.parse(module.parameters);
            String videoUrl = parametersJson.get("url").getAsString();

            if (parametersJson.has("openModuleId")) {
                openModule = true;
            }

            if (parametersJson.has("closeModuleOnVideoEnd") && parametersJson.get("closeModuleOnVideoEnd").getAsString().equalsIgnoreCase("true")) {
                noReplay = true;
            } else {
                noReplay = false;
            }

            String videoPath = module.baseUrl + "/" + videoUrl;

            String path = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + videoPath;

            imageButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
            videoView = (VideoView) rootView.findViewById(R.id.videoView);
            videoView.setVideoPath(path);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    if (openModule) {
                        if (noReplay) {
                            // hasReplay on the target module is set to match the replay argument
                            // passed to openContentModule.
                            Module module = Module.getModuleById(parametersJson.get("openModuleId").getAsInt());
                            module.hasReplay = false;
                            activity.navigationMenuFragment.openContentModule(module, false, true, null);
                        } else {
                            Module module = Module.getModuleById(parametersJson.get("openModuleId").getAsInt());
                            module.hasReplay = true;
                            activity.navigationMenuFragment.openContentModule(module, true, true, null);
                        }

                    } else {
                        if (noReplay) {
                            // Closes this module through the activity's own back button.
                            activity.btnBack.performClick();
                        } else {
                            // The play button hides itself on click and restarts the same video.
                            imageButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            videoView.requestFocus();
            videoView.start();
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    videoView.start();
                }
            });
        }
        return rootView;
    }

    public void replay() {
        videoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // In a chained video without replay, this module is removed from modulesSelected and
        // superOnDestroyView is used; the other path calls super.onDestroyView and stops playback.
        if (openModule && noReplay) {
            Module.modulesSelected.remove(module);
            superOnDestroyView();
        } else {
            super.onDestroyView();
            if (videoView != null) {
                videoView.stopPlayback();
            }
        }
    }
}
