/*
 * Keeps the stored culture records and the files downloaded for them, and decides when a culture
 * must be fetched again from the server. checkForUpdates fetches the server's culture list and
 * compares hashes with the stored rows, then passes the chosen culture JSON to its callback.
 * update turns that JSON into a stored row and replaces the covers. importFromRemote then
 * downloads the culture's wtc file, plus the advert file when one is given, into a folder per
 * culture under the app's files directory, and rewrites the stored URLs to local relative paths.
 * The static cultureSelected is a cache shared by every caller of getCurrentCulture.
 */
package com.garterio.garterio.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.garterio.garterio.R;
import com.garterio.garterio.ToyotaExploreApplication;
import com.garterio.garterio.util.CallbackInterface;
import com.garterio.garterio.util.DatabaseHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Culture implements Serializable {
    // -- Static Variables
    public static Culture cultureSelected;
    public static String nameTable = "Culture";
    public static String cultureColumn = "culture";
    public static String hashCodeColumn = "hashCode";
    public static String wtcColumn = "wtc";
    public static String advertWtcColumn = "advertwtc";
    public static String privacyUrlColumn = "privacy_url";
    public static String toyotaWebsiteColumn = "toyotaWebsite";
    /**
     * Gathers the six column names declared above for the table named by nameTable.
     */
    public static ArrayList<String> columns = new ArrayList<>(Arrays.asList(cultureColumn, hashCodeColumn, wtcColumn, advertWtcColumn, privacyUrlColumn, toyotaWebsiteColumn));

    /**
     * Folder name under the app's files directory. It holds one folder per culture, and Module
     * also keeps its covers/<id>/modules folders beneath it.
     */
    public static String basePath = "cultures";

    // -- Variables
    public String culture;
    /**
     * Compared with the server's "hash" value in checkForUpdates to decide whether the stored
     * culture is current.
     */
    public String hashCode;
    /**
     * Holds the server URL until the download finishes, then the path relative to the files
     * directory: basePath/<culture>/<culture>.wtc.
     */
    public String wtc;
    /**
     * An empty string means there is no advert file, so importFromRemote starts one download
     * instead of two.
     */
    public String advertWtc;
    public String privacyPolicy;
    public String toyotaWebsite;

    public boolean isAtl = false;

    // -- Constructor
    public Culture() {}

    // -- Constructor
    public Culture(String culture, String hashCode, String wtc, String advertWtc, String privacyPolicy, String toyotaWebsite) {
        this.culture = culture;
        this.hashCode = hashCode;
        this.wtc = wtc;
        this.advertWtc = advertWtc;
        this.privacyPolicy = privacyPolicy;
        this.toyotaWebsite = toyotaWebsite;
    }

    /**
     * Returns null while the table is empty, and then queries the database again on the next call,
     * because nothing is cached.
     */
    public static Culture getCurrentCulture() {
        if(cultureSelected != null) return cultureSelected;

        ArrayList<Culture> cultures = getCulturesFromDatabase();

        if(cultures.size() > 0) {
            cultureSelected = cultures.get(0);
            return cultureSelected;
        }

        return null;
    }

    /**
     * Inserts the row immediately, so every object built here is already stored before any
     * download starts.
     */
    public static Culture createObject(String culture, String hashCode, String wtc, String advertWtc, String privacyPolicy, String toyotaWebsite) {
        Culture instance = new Culture(culture, hashCode, wtc, advertWtc, privacyPolicy, toyotaWebsite);

        // Insert to database
        DatabaseHandler.getInstance().insertCulture(instance);

        return instance;
    }

    /**
     * If a required key (culture, hash, wtc, privacy_policy, toyota_website) is missing, get
     * returns null and getAsString throws; the trace is printed and null is returned before
     * anything is inserted. advert_wtc is optional and becomes "" when absent.
     */
    public static Culture createObjectFromJson(JsonObject culture) {
        try {
            return createObject(culture.get("culture").getAsString(), culture.get("hash").getAsString(), culture.get("wtc").getAsString(), culture.has("advert_wtc") ? culture.get("advert_wtc").getAsString() : "", culture.get("privacy_policy").getAsString(), culture.get("toyota_website").getAsString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<Culture> getCulturesFromDatabase() {
        return DatabaseHandler.getInstance().getCultures();
    }

    /**
     * The files are deleted first, using culture.culture to find the folder, and the database row
     * after.
     */
    public static void removeCulture(Culture culture) {
        removeStaticFiles(culture);
        DatabaseHandler.getInstance().deleteCulture(culture);
    }

    /**
     * Clears every cover and the selected cover first, then deletes each stored culture together
     * with its files.
     */
    public static void removeAll() {
        Cover.removeAll();
        Cover.coverSelected = null;

        // Remove cultures
        ArrayList<Culture> cultures = getCulturesFromDatabase();

        for(int i = 0;i < cultures.size();i++) {
            removeCulture(cultures.get(i));
        }
    }

    /**
     * Deletes only the entries directly inside basePath/<culture>. The folder itself is kept, and
     * File.delete refuses non-empty subfolders, so those remain.
     */
    public static void removeStaticFiles(Culture culture) {
        String path = ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/" + basePath + "/" + culture.culture;
        File directory = new File(path);
        File baseDirectory = new File(ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/" + basePath);

        // A culture name such as "../x" resolves outside the cultures folder, so nothing is
        // deleted in that case.
        if(!isInside(baseDirectory, directory)) return;

        if(directory.isDirectory()) {
            String[] children = directory.list();

            for (int i = 0;i < children.length;i++) {
                new File(directory, children[i]).delete();
            }
        }
    }

    /**
     * If the JSON lacks a required field, nCulture is null and the error is sent with the covers
     * left as they are. Otherwise covers are replaced before the download starts.
     */
    public static void update(JsonObject culture, final ProgressCallback progressDownload, final CallbackInterface callback) {

        final Culture nCulture = createObjectFromJson(culture);
        if(nCulture == null) {
            callback.send(null, new Error("Error parsing JSON from server."));
            return;
        }

        Cover.removeAll();
        // The "covers" key must be present: if it is missing, get returns null and this line
        // throws after the old covers were already removed.
        Cover.createObjectsFromJsonArray(culture.get("covers").getAsJsonArray());
        importFromRemote(nCulture, progressDownload, callback);
    }

    /**
     * Puts the files under files/cultures/<culture>/. On success, the callback gets "Success"
     * once. On the first failure it gets a single error, and nothing follows.
     */
    public static void importFromRemote(final Culture culture, final ProgressCallback progressDownload, final CallbackInterface callback) {
        String basePath = ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/" + Culture.basePath;
        File basePathDirectory = new File(basePath);
        // mkdir builds only the last path level, which is enough here because the files directory
        // already exists.
        if(!basePathDirectory.exists()) {
            basePathDirectory.mkdir();
        }

        String filePath = basePath + "/" + culture.culture;

        File filePathDirectory = new File(filePath);
        // Both checks use canonical paths. For example, "fr-FR" gives cultures/fr-FR/fr-FR.wtc and
        // passes, while "../x" or "a/../../b" resolves outside cultures, so the error is sent
        // before any folder is made.
        if(!isInside(basePathDirectory, filePathDirectory) || !isInside(filePathDirectory, new File(filePath + "/" + culture.culture + ".wtc"))) {
            callback.send(null, new Error("Invalid culture name."));
            return;
        }
        if(!filePathDirectory.exists()) {
            filePathDirectory.mkdir();
        }

        final File wtc = new File(filePath + "/" + culture.culture + ".wtc");
        // The advert file keeps a fixed name, whatever the culture is called.
        final File advertWtc = new File(filePath + "/advert.wtc");

        // Downloads still running: success is sent once, when the last one ends, and a failed
        // download sends the error once and sets it to 0 so that no success follows.
        final int[] pending = { culture.advertWtc.isEmpty() ? 1 : 2 };

        // A failed download leaves wtc at the server's address; a finished one rewrites it to the
        // local relative path.
        FutureCallback<File> callbackWtc = new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if(e != null) {
                    if(pending[0] > 0) callback.send(null, new Error("Error downloading culture."));
                    pending[0] = 0;
                    return;
                }
                // Points wtc at the file just written, relative to the files directory, so that
                // later readers use the local copy.
                culture.wtc = Culture.basePath + "/" + culture.culture + "/" + culture.culture + ".wtc";

                // Update
                DatabaseHandler.getInstance().updateCulture(culture);

                // With an advert file, pending starts at 2. The first success brings it to 1 and
                // sends nothing; the second brings it to 0 and sends "Success". A failure while
                // pending is 1 or 2 sends the error and sets it to 0, so a later result sends
                // nothing.
                if(--pending[0] == 0) callback.send("Success", null);
            }
        };

        // Completes independently of the main wtc download, in either order.
        FutureCallback<File> callbackAdvertWtc = new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if(e != null) {
                    if(pending[0] > 0) callback.send(null, new Error("Error downloading culture."));
                    pending[0] = 0;
                    return;
                }
                // Same rewrite as for wtc, but always to the fixed advert.wtc name.
                culture.advertWtc = Culture.basePath + "/" + culture.culture + "/advert.wtc";

                // Update
                DatabaseHandler.getInstance().updateCulture(culture);

                if(--pending[0] == 0) callback.send("Success", null);
            }
        };

        // Progress is reported for only one download: the main wtc file when it is the only one,
        // otherwise the advert file.
        if(culture.advertWtc.isEmpty()) {
            Ion.with(ToyotaExploreApplication.getInstance().getApplicationContext())
                    .load(culture.wtc)
                    .progress(progressDownload)
                    .write(wtc)
                    .setCallback(callbackWtc);
        } else {
            Ion.with(ToyotaExploreApplication.getInstance().getApplicationContext())
                    .load(culture.wtc)
                    .write(wtc)
                    .setCallback(callbackWtc);

            Ion.with(ToyotaExploreApplication.getInstance().getApplicationContext())
                    .load(culture.advertWtc)
                    .progress(progressDownload)
                    .write(advertWtc)
                    .setCallback(callbackAdvertWtc);
        }
    }

    /**
     * Appending the separator keeps a sibling such as "cultures-old" from matching "cultures". The
     * base folder itself also fails the test, and an IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The callback gets one of three things: null with no error when the matching stored culture
     * has the server's hash, a culture JsonObject to pass to update, or an error. Codes with the
     * device language prefixed are tried before the bare cultureString.
     */
    public static void checkForUpdates(final String cultureString, final CallbackInterface callback) {
        try {
            Ion.with(ToyotaExploreApplication.getInstance().getApplicationContext()).load(ToyotaExploreApplication.getInstance().getString(R.string.app_server)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    try {
                        if(result != null) {
                            ArrayList<Culture> cultures = Culture.getCulturesFromDatabase();

                            JsonArray cultureArray = result.getAsJsonArray("cultures");

                            boolean toImport = true;

                            boolean foundCultureStringWithLanguageLocal = false;
                            boolean foundCultureStringWithLanguage = false;

                            // Example: device language "en" and cultureString "CA" give "en-CA".
                            String cultureStringWithLanguage = ToyotaExploreApplication.getInstance().getResources().getConfiguration().locale.getLanguage() + "-" + cultureString;

                            // Check store cultures
                            for(int i = 0;i < cultures.size();i++) {
                                for(int j = 0;j < cultureArray.size();j++) {
                                    Culture culture = cultures.get(i);
                                    JsonObject remoteCulture = cultureArray.get(j).getAsJsonObject();
                                    String remoteCultureString = remoteCulture.get("culture").getAsString();

                                    if(culture.culture.equals(remoteCultureString) && remoteCultureString.equals(cultureStringWithLanguage)) {
                                        if(culture.hashCode.equals(remoteCulture.get("hash").getAsString())) {
                                            toImport = false;
                                        } else {
                                            Culture.removeAll();
                                        }
                                        foundCultureStringWithLanguageLocal = true;
                                    }
                                }
                            }

                            // Check store cultures
                            if(!foundCultureStringWithLanguageLocal) {
                                for(int i = 0;i < cultures.size();i++) {
                                    for(int j = 0;j < cultureArray.size();j++) {
                                        Culture culture = cultures.get(i);
                                        JsonObject remoteCulture = cultureArray.get(j).getAsJsonObject();
                                        String remoteCultureString = remoteCulture.get("culture").getAsString();

                                        if(culture.culture.equals(remoteCultureString) && remoteCultureString.equals(cultureString)) {
                                            if(culture.hashCode.equals(remoteCulture.get("hash").getAsString())) {
                                                toImport = false;
                                            } else {
                                                Culture.removeAll();
                                            }
                                        }
                                    }
                                }
                            }

                            if(toImport) {
                                JsonObject cultureObject = null;
                                JsonObject defaultCultureObject = null;

                                for(int i = 0;i < cultureArray.size();i++) {
                                    JsonObject remoteCulture = cultureArray.get(i).getAsJsonObject();
                                    String remoteCultureString = remoteCulture.get("culture").getAsString();

                                    // Matches by case-insensitive suffix, so "en-ca" matches too.
                                    // When several entries match, the last one in the array wins.
                                    if(remoteCultureString.toLowerCase().endsWith(cultureStringWithLanguage.toLowerCase())) {
                                        cultureObject = remoteCulture;
                                        foundCultureStringWithLanguage = true;
                                    }
                                }

                                // Falls back to the bare code, so with "CA" and no "en-CA" entry,
                                // an "fr-CA" entry is chosen. The "default" entry is only noted in
                                // this fallback pass.
                                if(!foundCultureStringWithLanguage) {
                                    for(int i = 0;i < cultureArray.size();i++) {
                                        JsonObject remoteCulture = cultureArray.get(i).getAsJsonObject();
                                        String remoteCultureString = remoteCulture.get("culture").getAsString();

                                        if(remoteCultureString.toLowerCase().endsWith(cultureString.toLowerCase())) {
                                            cultureObject = remoteCulture;
                                        }

                                        if(remoteCultureString.toLowerCase().equals("default")) {
                                            defaultCultureObject = remoteCulture;
                                        }
                                    }
                                }

                                // The order of choice is the language-prefixed match, then the
                                // bare-code match, then "default". Only when none exist is an
                                // error sent.
                                if(cultureObject == null) {
                                    if(defaultCultureObject == null) {
                                        callback.send(null, new Error("Error parsing JSON from server."));
                                    } else {
                                        callback.send(defaultCultureObject, null);
                                    }
                                } else {
                                    callback.send(cultureObject, null);
                                }
                            } else {
                                callback.send(null, null);
                            }
                        } else {
                            callback.send(null, new Error("Error getting response from server."));
                        }

                    } catch (Exception ex) {
                        // Any exception while reading the response, such as a missing "cultures"
                        // array or "culture" key, is sent as an error with its message.
                        callback.send(null, new Error(ex.getLocalizedMessage()));
                    }
                }
            });
        } catch (Exception exception) {
            // Catches exceptions thrown while setting up the request, before any response arrives.
            callback.send(null, new Error(exception.getLocalizedMessage()));
        }
    }
}
