/*
 * Holds one cover read from JSON, where each new cover is also written to the database by
 * DatabaseHandler. Static fields hold the cover list and the selected cover, and static methods
 * look covers up, build a JSON string from the list, and remove covers. Removing a cover also
 * removes its modules and its files.
 */
package com.garterio.garterio.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garterio.garterio.ToyotaExploreApplication;
import com.garterio.garterio.util.DatabaseHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Cover implements Serializable {
    /**
     * Shared list read by getCoverById and makeJsonStringToWikitude; both treat null as empty.
     */
    public static ArrayList<Cover> covers;
    public static Cover coverSelected;

    //Database
    public static String nameTable = "Cover";
    public static String actionUrlColumn = "actionURL";
    public static String idColumn = "id";
    public static String targetsColumn = "targets";
    public static String titleColumn = "title";
    public static String wtcColumn = "wtc";
    public static String atlColumn = "atl";
    public static String toyotaWebsiteColumn = "toyotaWebsite";
    public static ArrayList<String> columns = new ArrayList<String>(Arrays.asList(actionUrlColumn, idColumn, targetsColumn, titleColumn, wtcColumn, atlColumn, toyotaWebsiteColumn));

    public int id;
    public String title;
    public String actionURL;
    public String targets;
    public String wtc;
    /**
     * -1 means no atl value; isAtl tests only for that value.
     */
    public int atl;
    public String toyotaWebsite;

    public Cover(int id, String title, String actionURL, String targets, int atl, String toyotaWebsite) {
        this.id = id;
        this.title = title;
        this.actionURL = actionURL;
        this.targets = targets;
        this.wtc = "";
        this.atl = atl;
        this.toyotaWebsite = toyotaWebsite;
    }

    public Cover(int id, String title, String actionURL, String targets, String wtc, int atl, String toyotaWebsite) {
        this.id = id;
        this.title = title;
        this.actionURL = actionURL;
        this.targets = targets;
        this.wtc = wtc;
        this.atl = atl;
        this.toyotaWebsite = toyotaWebsite;
    }

    public boolean isAtl() {
        return atl != -1;
    }

    /**
     * Linear search that returns the first cover with this id. It returns null when the list is
     * null or no cover matches.
     */
    public static Cover getCoverById(int id){
        if(covers != null) {
            for (int i = 0; i < covers.size(); i++) {
                if(covers.get(i).id == id) {
                    return covers.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Puts each cover's id and its targets text into a map. The current culture picks the wtc:
     * advertWtc when isAtl is set, otherwise wtc. The replace calls strip the quote Gson writes
     * before an opening bracket and after a closing one, so targets text that starts with [ comes
     * out unquoted. If serialising throws, the result is an empty string.
     */
    public static String makeJsonStringToWikitude() {
        Gson gson = new Gson();
        ArrayList<HashMap<String,Object>> coverArray = new ArrayList<>();

        if(covers != null && covers.size()>0) {
            for (int i = 0; i < covers.size(); i++) {
                HashMap<String,Object> coverDict = new HashMap<>();
                coverDict.put("id", covers.get(i).id);
                coverDict.put("target", covers.get(i).targets);
                coverArray.add(coverDict);
            }
        }
        HashMap<String,Object> cover = new HashMap<>();
        String wtc = "";
        if(Culture.getCurrentCulture().isAtl) {
            wtc = Culture.getCurrentCulture().advertWtc;
        }
        else {
            wtc = Culture.getCurrentCulture().wtc;
        }
        cover.put("wtc", wtc);
        cover.put("type", "cover");
        cover.put("targets", coverArray);

        String jsonString = "";
        try {
            jsonString = gson.toJson(cover).replace("\"[","[").replace("]\"","]");
        }
        catch (Exception e) {}
        return jsonString;
    }

    //Methods to management database

    public static Cover createObject(int id, String title, String actionUrl, String targets, int atl, String toyotaWebsite) {
        Cover cover = new Cover(id, title, actionUrl, targets, atl, toyotaWebsite);

        DatabaseHandler.getInstance().insertCover(cover);

        return cover;
    }

    public static Cover createObjectFromJson(JsonObject coverJsonObject) {
        try {
            int id = coverJsonObject.get("id").getAsInt();

            String title = coverJsonObject.get("title").getAsString();

            String toyotaWebsite = coverJsonObject.get("toyota_website").getAsString();

            // Width divided by height picks the url key. 768x1024 gives 0.75, which falls in the
            // 0.74–0.77 band, so ipad is used. 1080x1920 gives 0.5625, outside both bands, so
            // iphone is used.
            float aspectRatio = (float) ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().widthPixels / ToyotaExploreApplication.getInstance().getResources().getDisplayMetrics().heightPixels;

            String url = "";
            if ((aspectRatio > .74 && aspectRatio < .77) || (aspectRatio > 1.25 && aspectRatio < 1.45)) {
                JsonObject obj = coverJsonObject.get("url").getAsJsonObject();
                url = obj.get("ipad").getAsString();
            } else {
                JsonObject obj = coverJsonObject.get("url").getAsJsonObject();
                url = obj.get("iphone").getAsString();
            }

            // toString keeps the targets element as raw JSON text, whatever its type.
            String targets = coverJsonObject.get("targets").toString();

            int atl = -1;

            // A missing atl field makes get return null, so getAsInt throws NullPointerException,
            // and a null one throws UnsupportedOperationException; atl stays -1 for both.
            try {
                atl = coverJsonObject.get("atl").getAsInt();
            }
            catch (NullPointerException | UnsupportedOperationException e) {}

            // createObject also inserts the row into the database, so each parsed cover is stored.
            // A missing or wrong-typed required field throws earlier and ends in the catch, which
            // returns null.
            return Cover.createObject(id, title, url, targets, atl, toyotaWebsite);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An element that isn't an object throws in getAsJsonObject and is skipped. An object that
     * fails to parse comes back as null from createObjectFromJson and is still added, so the list
     * can hold nulls.
     */
    public static ArrayList<Cover> createObjectsFromJsonArray(JsonArray jsonArray) {
        ArrayList<Cover> covers =new ArrayList<>();

        for(int i = 0; i < jsonArray.size(); i++) {
            try {
                JsonObject coverJsonObject = jsonArray.get(i).getAsJsonObject();

                Cover cover = Cover.createObjectFromJson(coverJsonObject);

                covers.add(cover);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return covers;
    }

    public static ArrayList<Cover> getCoversFromDatabase() {
        return DatabaseHandler.getInstance().getCovers();
    }

    /**
     * Order of removal: child modules first, then the files on disk, then the database row.
     */
    public static void removeCover(Cover cover) {
        Module.removeWithParent(cover);
        removeStaticFiles(cover);
        DatabaseHandler.getInstance().deleteCover(cover);
    }

    /**
     * Works on the rows read from the database, not on the static covers list, which this method
     * leaves as it is.
     */
    public static void removeAll() {
        ArrayList<Cover> covers = getCoversFromDatabase();

        for(int i = 0; i < covers.size(); i++) {
            removeCover(covers.get(i));
        }
    }

    /**
     * Path is filesDir/basePath/covers/id. Only the folder's direct entries are deleted;
     * File.delete fails on a subfolder that isn't empty, and the folder itself stays. The method
     * returns false in every case.
     */
    public static boolean removeStaticFiles (Cover cover){
        String coverFolderPath = ToyotaExploreApplication.getInstance().getApplicationContext().getFilesDir() + "/" + Culture.basePath + "/covers/" + cover.id;

        File coverFolder = new File(coverFolderPath);

        if (coverFolder.isDirectory()) {
            String[] children = coverFolder.list();
            for (int i = 0; i < children.length; i++) {
                new File(coverFolder, children[i]).delete();
            }
        }
        return false;
    }
}
