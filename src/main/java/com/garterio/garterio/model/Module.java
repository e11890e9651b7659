/*
 * Manages the modules that belong to a cover. updateModules downloads the cover's zip from its
 * actionURL into files/cultures/covers/<id>/modules and unpacks it. It then reads config.json to
 * set the cover's wtc path and stores one module row per entry. The static modules list caches the
 * selected cover's modules: updateModules empties the database and sets the list to null, and
 * getModuleById refills it lazily from the database for Cover.coverSelected.
 * makeJsonStringToWikitude reads that list together with Cover.coverSelected to build a JSON
 * string of module targets.
 */
package com.garterio.garterio.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.garterio.garterio.ToyotaExploreApplication;
import com.garterio.garterio.util.CallbackInterface;
import com.garterio.garterio.util.DatabaseHandler;
import com.garterio.garterio.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Module implements Serializable {
    // -- Static Variables
    public static ArrayList<Module> modules;
    public static String nameTable = "Module";
    public static String baseUrlColumn = "culture";
    public static String idColumn = "id";
    public static String targetsColumn = "targets";
    public static String parametersColumn = "parameters";
    public static String titleColumn = "title";
    public static String typeColumn = "type";
    public static String idCoverColumn = "idCover";
    public static ArrayList<String> columns = new ArrayList<>(Arrays.asList(baseUrlColumn, idColumn, targetsColumn, parametersColumn, titleColumn, typeColumn, idCoverColumn));
    public static ArrayList<Module> modulesSelected = new ArrayList<>();

    // -- Variables
    public String type;
    /**
     * Holds the module's whole JSON object from config.json, serialised as a string.
     */
    public String parameters;
    public Cover cover;
    /**
     * JSON text of the module's "targets" value, or "" when config.json gave none.
     */
    public String targets;
    /**
     * Relative path cultures/covers/<coverId>/modules, the same for every module of one cover.
     */
    public String baseUrl;
    public String title;

    public int id;

    // -- Optional
    public boolean hasReplay;

    public Module(int id, String type, String parameters, Cover cover, String targets, String baseUrl, String title) {
        this.id = id;
        this.type = type;
        this.parameters = parameters;
        this.cover = cover;
        this.targets = targets;
        this.baseUrl = baseUrl;
        this.title = title;
    }

    /**
     * A linear search by id that returns null when nothing matches. Reloading needs
     * Cover.coverSelected to be set, since a null cover gives a null list.
     */
    public static Module getModuleById(int id) {
        if(modules == null || modules.isEmpty()) modules = getModulesFromDatabase(Cover.coverSelected);

        for(int i = 0;i < modules.size();i++) {
            if(modules.get(i).id == id) return modules.get(i);
        }

        return null;
    }

    /**
     * Produces {"wtc":..,"type":"module","targets":[{"id":..,"target":..}]}. Modules whose targets
     * are "" or the text "null" are left out, and Cover.coverSelected must be non-null.
     */
    public static String makeJsonStringToWikitude() {
        // -- Module targets for wikitude
        ArrayList<HashMap<String, Object>> modulesAux = new ArrayList<HashMap<String, Object>>();
        Gson gson = new Gson();

        if(modules != null && modules.size() > 0) {
            HashMap<String, Object> moduleAux;

            for(int i = 0;i < modules.size();i++) {
                moduleAux = null;
                if(!modules.get(i).targets.isEmpty() && !modules.get(i).targets.equals("null")) {
                    moduleAux = new HashMap<String, Object>();
                    moduleAux.put("id", modules.get(i).id);
                    moduleAux.put("target", modules.get(i).targets);
                    modulesAux.add(moduleAux);
                }
            }
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("wtc", Cover.coverSelected.wtc);
        data.put("type", "module");
        data.put("targets", modulesAux);

        String targetCollectionJsonString = "";

        try {
            targetCollectionJsonString = gson.toJson(data);
            // targets is stored as JSON text, so Gson writes it as a quoted string. Removing the
            // quote next to each bracket turns "target":"[1,2]" into "target":[1,2]. If
            // serialisation throws, "" is returned.
            targetCollectionJsonString = targetCollectionJsonString.replace("\"[", "[").replace("]\"", "]");
        } catch (Exception e) {}

        return targetCollectionJsonString;
    }

    /**
     * Inserts the row at once, so the module is stored as soon as it is built.
     */
    public static Module createObject(int id, String type, String parameters, Cover cover, String targets, String baseUrl, String title) {
        Module instance = new Module(id, type, parameters, cover, targets, baseUrl, title);

        // Insert to database
        DatabaseHandler.getInstance().insertModule(instance);

        return instance;
    }

    // ------------------
    // ---- Database ----
    // ------------------

    public static ArrayList<Module> getModulesFromDatabase(Cover cover) {
        if(cover != null) {
            return DatabaseHandler.getInstance().getModulesByCoverId(cover.id);
        }

        return null;
    }

    /**
     * Deletes module rows for every cover, not just one. A cover with several modules has its
     * folder cleared once for each of them.
     */
    public static void removeAllFromDatabase() {
        // Remove modules
        ArrayList<Module> moduleArrayList = DatabaseHandler.getInstance().getModules();

        for(int i = 0;i < moduleArrayList.size();i++) {
            removeStaticFiles(moduleArrayList.get(i).cover);
            DatabaseHandler.getInstance().deleteModule(moduleArrayList.get(i));
        }
    }

    /**
     * Only removes modules of the given cover, which must be non-null because the list is looped
     * over.
     */
    public static void removeWithParent(Cover cover) {
        ArrayList<Module> modules = getModulesFromDatabase(cover);
        removeStaticFiles(cover);

        for(int i = 0;i < modules.size();i++) {
            DatabaseHandler.getInstance().deleteModule(modules.get(i));
        }
    }

    /**
     * Deletes the entries directly inside the cover's modules folder. File.delete refuses
     * non-empty subfolders, so folders left by unzipping keep their contents.
     */
    public static void removeStaticFiles(Cover cover) {
        String path = ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/" + Culture.basePath + "/covers/" + cover.id + "/modules";
        File directory = new File(path);

        if (directory.isDirectory()) {
            String[] children = directory.list();

            for (int i = 0;i < children.length;i++) {
                new File(directory, children[i]).delete();
            }
        }
    }

    /**
     * Same canonical-path test as in Culture: the separator suffix excludes siblings, and the base
     * itself fails.
     */
    private static boolean isInside(File base, File file) {
        try {
            return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears every stored module and the cache before downloading, so a failed download leaves no
     * modules for any cover.
     */
    public static void updateModules(final Cover cover, final ProgressCallback progressCallback, final CallbackInterface callbackInterface) {
        // Remove modules
        removeAllFromDatabase();

        modules = null;

        // Covers basePath
        String coverBasePath = ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/" + Culture.basePath + "/covers";
        // The three folders are made one level at a time, because mkdir only creates the last
        // level.
        File coverBasePathFile = new File(coverBasePath);
        if(!coverBasePathFile.exists()) {
            coverBasePathFile.mkdir();
        }

        String coverBasePathId = coverBasePath + "/" + cover.id;
        File coverBasePathIdFile = new File(coverBasePathId);
        if(!coverBasePathIdFile.exists()) {
            coverBasePathIdFile.mkdir();
        }

        final String path = coverBasePathId + "/modules";
        File pathFile = new File(path);
        if(!pathFile.exists()) {
            pathFile.mkdir();
        }

        // The zip is named after the cover title, so a title containing "/" or ".." that leaves
        // the modules folder is refused below.
        File zipFile = new File(path + "/" + cover.title + ".zip");

        if(!isInside(pathFile, zipFile)) {
            callbackInterface.send(null, new Error("Error downloading assets."));
            return;
        }

        // A leftover zip from an earlier run is deleted so that Ion writes a fresh file.
        if(zipFile.exists()) {
            zipFile.delete();
        }

        Ion.with(ToyotaExploreApplication.getInstance().getApplicationContext())
                .load(cover.actionURL)
                .progress(progressCallback)
                .write(zipFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, final File result) {
                        if(e == null) {
                            // Unzipping and parsing run off the download callback thread. A zip
                            // without config.json (none was served) is reported as a failed download.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A config.json that does not parse, or lacks a key read
                                    // below, is reported as a failed download as well.
                                    try {
                                        if(result != null) {
                                            // Unpacks into the modules folder, then deletes the
                                            // downloaded zip.
                                            Utils.unpackZip(path + "/", cover.title + ".zip");
                                            result.delete();

                                            File configJson = new File(path + "/config.json");

                                            String jsonString = Utils.loadJsonFromFile(configJson);
                                            if(jsonString == null) {
                                                callbackInterface.send(null, new Error("Error downloading assets."));
                                                return;
                                            }

                                            JsonParser parser = new JsonParser();
                                            JsonObject jsonConfiguration = (JsonObject)parser.parse(jsonString);

                                            String jsonWtc = jsonConfiguration.get("wtc").getAsString();
                                            // The wtc in config.json is relative to the modules
                                            // folder. For example, "cover.wtc" for cover 7 is
                                            // stored as cultures/covers/7/modules/cover.wtc.
                                            cover.wtc = Culture.basePath + "/covers/" + cover.id + "/modules/" + jsonWtc;

                                            // Update
                                            DatabaseHandler.getInstance().updateCover(cover);

                                            // A missing "modules" array gives null here, and
                                            // size() then throws into the catch below.
                                            JsonArray jsonModules = jsonConfiguration.getAsJsonArray("modules");

                                            for(int i = 0;i < jsonModules.size();i++) {
                                                JsonObject jsonModule = jsonModules.get(i).getAsJsonObject();
                                                int jsonModuleId = jsonModule.get("id").getAsInt();
                                                String type = jsonModule.get("type").getAsString();
                                                String title = jsonModule.get("title").getAsString();
                                                String moduleParameters = jsonModule.toString();

                                                String targets = "";

                                                if(jsonModule.has("targets")) {
                                                    // toString keeps the raw JSON text, such as [..] for
                                                    // an array, which makeJsonStringToWikitude later
                                                    // unquotes.
                                                    targets = jsonModule.get("targets").toString();
                                                }

                                                String baseUrl = Culture.basePath + "/covers/" + cover.id + "/modules";

                                                // Each module is inserted as soon as it is read, so
                                                // an exception partway through leaves the earlier
                                                // rows stored and sends the error.
                                                createObject(jsonModuleId, type, moduleParameters, cover, targets, baseUrl, title);
                                            }

                                            callbackInterface.send("success", null);
                                        }
                                    } catch(Exception ex) {
                                        callbackInterface.send(null, new Error("Error downloading assets."));
                                    }
                                }
                            }).start();
                        } else {
                            // Reached when the download itself failed. Nothing was unpacked, and
                            // the module rows were already cleared.
                            callbackInterface.send(null, new Error("Error downloading assets."));
                        }
                    }
                });
    }
}
