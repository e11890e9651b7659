/*
 * Picks the Swiss or Belgian name and code arrays from the stored "location" and lists the names
 * with the current language preselected. On the button it stores the chosen code, switches the
 * locale, empties the stored culture and restarts the task at SplashActivity. codes is filled in
 * onCreateView and read in changeLanguage, so the adapter's selected index always points into the
 * same array that was shown.
 */
package com.garterio.garterio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garterio.garterio.adapter.ChangeLanguageAdapter;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.util.Utils;

import java.util.Arrays;

/**
 * Lists the languages of the country in the "location" preference (ch or be). Choosing another
 * stores it, drops the stored culture and starts the app again, which then fetches the culture of
 * that language.
 */
public class ChangeLanguageFragment extends Fragment {

    private ChangeLanguageAdapter adapter;
    private String[] codes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_language, container, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only a value ending in "ch" after lowercasing picks the ch arrays. For example "CH"
        // becomes "ch" and matches, while "BE", "FR" or the fallback "default" all get the be
        // arrays.
        boolean isSwitzerland = preferences.getString("location", "default").toLowerCase().endsWith("ch");
        String[] names = getResources().getStringArray(isSwitzerland ? R.array.main_languages_ch_names : R.array.main_languages_be_names);
        codes = getResources().getStringArray(isSwitzerland ? R.array.main_languages_ch_codes : R.array.main_languages_be_codes);

        // "default" means the locale's language is in use.
        String language = preferences.getString("language", "default");
        if (language.equals("default")) {
            language = ToyotaExploreApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        }
        // indexOf returns -1 when the current language is not among this country's codes. For
        // example, a locale language "en" against the ch codes passes -1 as the preselected index.
        adapter = new ChangeLanguageAdapter(Arrays.asList(names), Arrays.asList(codes).indexOf(language));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.languagesList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnChangeLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLanguage();
            }
        });

        return view;
    }

    private void changeLanguage() {
        int index = adapter.getSelectedIndex();
        // With no row selected the button does nothing and the stored language is left unchanged.
        if (index < 0) {
            return;
        }

        // The code is stored before the restart so that SplashActivity and MainActivity apply it
        // through setLanguage when they start.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("language", codes[index]).apply();
        Utils.changeLanguage(codes[index]);

        // The stored culture is of the old language; checkForUpdates would keep it first.
        Culture.removeAll();
        Culture.cultureSelected = null;

        Intent intent = new Intent(getActivity(), SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK drops MainActivity and any other activity in the task,
        // so the app starts fresh from the splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes this fragment is only hosted by MainActivity; any other host throws
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.main_change_language));
        activity.setVisibleBackButton(true);
    }
}
