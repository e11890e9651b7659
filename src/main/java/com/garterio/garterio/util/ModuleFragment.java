/*
 * Base fragment for modules that reads its module from the top of the shared
 * Module.modulesSelected stack when attached. On resume it sets the toolbar title, back button and
 * replay control, and when its view is destroyed it pops that stack.
 */
package com.garterio.garterio.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.garterio.garterio.MainActivity;
import com.garterio.garterio.model.Module;

/**
 * Base de los fragmentos de modulo.
 */
public class ModuleFragment extends Fragment {
    public MainActivity activity;
    public Module module;
    public ModuleFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws.
        this.activity = (MainActivity) activity;
        // module stays null when the stack is empty; onResume checks for that, but onPopStackBack
        // needs module to be set.
        if(Module.modulesSelected.size() > 0) {
        module = Module.modulesSelected.get(Module.modulesSelected.size() - 1);}
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onPopStackBack(){
        activity.showReplay(module.hasReplay);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(module != null) {
            activity.setToolbarTitle(module.title);
        }
        activity.invalidateOptionsMenu();
        activity.setVisibleBackButton(true);

        if(module != null) {
            activity.showReplay(module.hasReplay);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Each destroyed view pops one entry and restores the title of the new top; an empty
            // stack throws, and that exception is swallowed.
            Module.modulesSelected.remove(Module.modulesSelected.size() - 1);
            if (Module.modulesSelected.size() > 0) {
                activity.setToolbarTitle(Module.modulesSelected.get(Module.modulesSelected.size() - 1).title);
            }
        }catch (Exception ex){
        }
    }

    /**
     * Lets subclasses run the base view teardown without popping the module stack.
     */
    public void superOnDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
