/*
 * Builds a video selector screen from the module's JSON parameters: a background image, subtitle,
 * description and a link button, plus tiles already present in the layout. Each grid child at
 * index i is paired with parameters[i], which supplies its image and the module opened on tap
 * through its "target" id. Tiles whose target is marked watched, and a tile just tapped, are
 * dimmed to videoOpacity percent, or to 0.5. isToOpenModule selects the teardown used by
 * onDestroyView.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.ModuleFragment;
import com.garterio.garterio.util.Utils;

public class VideoSelectorFragment extends ModuleFragment {
    private ImageView imgBackground;
    private Button btnOptions;
    private TextView txtTitle;
    private TextView txtDescription;
    private LinearLayout gridView;
    private JsonArray parameters;
    /**
     * Set once a tile opens a module; it makes onDestroyView call superOnDestroyView instead of
     * super.onDestroyView.
     */
    private boolean isToOpenModule;
    private JsonObject parametersJson;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_selector, container, false);

        imgBackground = (ImageView) rootView.findViewById(R.id.imgBackground);
        btnOptions = (Button) rootView.findViewById(R.id.btnOption);
        txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtDescription = (TextView) rootView.findViewById(R.id.txtDescription);
        gridView = (LinearLayout) rootView.findViewById(R.id.gridView);

        activity.hideHintText("");

        if (module != null) {
            JsonParser jsonParser = new JsonParser();
            parametersJson = (JsonObject) jsonParser.parse(module.parameters);
            parameters = parametersJson.get("parameters").getAsJsonArray();

            // Images are resolved against the baseUrl of the last entry in Module.modulesSelected
            // rather than module.baseUrl.
            imgBackground.setImageBitmap(Utils.loadBitmap(ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() -1).baseUrl + "/" + parametersJson.get("image").getAsString()));
            txtTitle.setText(parametersJson.get("subtitle").getAsString());
            txtDescription.setText(parametersJson.get("description").getAsString());
            btnOptions.setText(parametersJson.get("button").getAsString());

            btnOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // buttonURL is read at click time and opened with ACTION_VIEW, so any app that
                    // handles the URI may respond.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parametersJson.get("buttonURL").getAsString()));
                    activity.startActivity(browserIntent);
                }
            });

            // The loop counts grid children, not parameters, so parameters needs an entry for
            // every child; JsonArray.get throws for an index past its end.
            for (int i = 0; i < gridView.getChildCount(); i++) {
                RelativeLayout gridVideoItem = (RelativeLayout) gridView.getChildAt(i);

                ImageButton imgButton = (ImageButton) gridVideoItem.findViewById(R.id.btnImage);

                String imageUrl = parameters.get(i).getAsJsonObject().get("image").getAsString();
                String pathImage = ToyotaExploreApplication.getInstance().getFilesDir() + "/" + Module.modulesSelected.get(Module.modulesSelected.size() - 1).baseUrl + "/" + imageUrl;
                // Tiles use the low-resolution loader, while the background uses the full one.
                imgButton.setImageBitmap(Utils.loadBitmapLowRes(pathImage));

                // Copied into a final local so each click listener keeps its own tile index.
                final int index = i;

                imgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openModule(index);
                    }
                });
            }

            dimWatchedVideos();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Any exception thrown during teardown is caught and ignored.
        try {
            if (!isToOpenModule) {
                super.onDestroyView();
            } else {
                superOnDestroyView();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Dims tiles whose target module is marked watched, using the same index pairing of parameters
     * and grid children; entries beyond the grid's tiles have no tile to dim.
     */
    private void dimWatchedVideos() {
        for (int i = 0; i < Math.min(parameters.size(), gridView.getChildCount()); i++) {
            // Watched state is read from the target module's own parameters, not from this
            // module's.
            Module module = Module.getModuleById(parameters.get(i).getAsJsonObject().get("target").getAsInt());
            if (module != null) {
                JsonParser jsonParser = new JsonParser();
                JsonObject parametersJsonLocal = (JsonObject) jsonParser.parse(module.parameters);
                // Only the string "true", in any case, counts as watched; a missing target module
                // leaves its tile undimmed.
                if (parametersJsonLocal.has("watched") && parametersJsonLocal.get("watched").getAsString().equalsIgnoreCase("true")) {
                    RelativeLayout gridVideoItem = (RelativeLayout) gridView.getChildAt(i);
                    if (parametersJson.has("videoOpacity")) {
                        // videoOpacity is a percentage: a value of 40 gives alpha 0.4.
                        gridVideoItem.setAlpha(parametersJson.get("videoOpacity").getAsFloat() / 100);
                    } else {
                        gridVideoItem.setAlpha(0.5f);
                    }
                }
            }
        }
    }


    private void openModule(int index) {
        RelativeLayout gridVideoItem = (RelativeLayout) gridView.getChildAt(index);
        // A tapped tile is dimmed right away, the same way as a watched one.
        if (parametersJson.has("videoOpacity")) {
            gridVideoItem.setAlpha(parametersJson.get("videoOpacity").getAsFloat() / 100);
        } else {
            gridVideoItem.setAlpha(0.5f);
        }

        // Set before openContentModule so the teardown that navigation may trigger takes the
        // superOnDestroyView path.
        isToOpenModule = true;
        Module module = Module.getModuleById(parameters.get(index).getAsJsonObject().get("target").getAsInt());
        activity.navigationMenuFragment.openContentModule(module, true, true, null);
    }


}
