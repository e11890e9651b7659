/*
 * Keeps a local SQLite store of three tables, one each for covers, cultures and modules, which are
 * always created together in onCreate and dropped and recreated together in onUpgrade. One shared
 * instance is built lazily from the application context. checkForUpdatesToDatabase compares each
 * model's declared column list with the live table layout and rebuilds every table, discarding all
 * rows, as soon as one column is missing. Each insert, update, delete and read opens the writable
 * database, runs one statement or query and closes it again; errors are printed and swallowed.
 * Module reads look up each module's cover row through getCoverById.
 */
package com.garterio.garterio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.garterio.garterio.ToyotaExploreApplication;
import com.garterio.garterio.model.Cover;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Built on the first getInstance call and reused after that, so the rest of the program shares
     * one helper for the database file.
     */
    private static DatabaseHandler instance;
    /**
     * The framework calls onUpgrade only when this number is higher than the one stored in the
     * file; this class also calls onUpgrade itself with the same number, purely to force a
     * rebuild.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ToyotaExplore.db";

    /**
     * Uses the application context rather than a caller's context, so the shared helper does not
     * keep a shorter-lived context alive.
     */
    public static DatabaseHandler getInstance() {
        if (instance == null) {
            instance = new DatabaseHandler(ToyotaExploreApplication.getInstance()
                    .getApplicationContext());
        }
        return instance;
    }

    /**
     * Still public, so code can build its own helper on the same file alongside the shared
     * instance.
     */
    public DatabaseHandler(Context context)
    {
        // A null cursor factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The three CREATE statements share one try block, so if the cover statement throws (for
        // example because the table already exists), the culture and module tables are not created
        // in this call.
        try
        {
            // No column is a primary key or unique, so inserting two covers with the same id
            // stores two rows, and update or delete by id then touches both.
            String CREATE_COVER = "CREATE TABLE " + Cover.nameTable + " (" +
                    Cover.idColumn + " INTEGER, " +
                    Cover.atlColumn + " INTEGER, " +
                    Cover.actionUrlColumn + " TEXT, " +
                    Cover.wtcColumn + " TEXT, " +
                    Cover.targetsColumn + " TEXT, " +
                    Cover.toyotaWebsiteColumn + " TEXT, " +
                    Cover.titleColumn + " TEXT)";

            // Culture rows have no numeric id; update and delete find them by the culture text
            // column.
            String CREATE_CULTURE = "CREATE TABLE " + Culture.nameTable + " (" +
                    Culture.cultureColumn + " TEXT, " +
                    Culture.hashCodeColumn + " TEXT, " +
                    Culture.privacyUrlColumn + " TEXT, " +
                    Culture.toyotaWebsiteColumn + " TEXT, " +
                    Culture.advertWtcColumn + " TEXT, " +
                    Culture.wtcColumn + " TEXT)";

            // The cover-id column links each module to a cover row and is what getModulesByCoverId
            // filters on.
            String CREATE_MODULE = "CREATE TABLE " + Module.nameTable + " (" +
                    Module.idColumn + " INTEGER, " +
                    Module.idCoverColumn + " INTEGER, " +
                    Module.parametersColumn + " TEXT, " +
                    Module.targetsColumn + " TEXT, " +
                    Module.titleColumn + " TEXT, " +
                    Module.typeColumn + " TEXT, " +
                    Module.baseUrlColumn + " TEXT)";

            db.execSQL(CREATE_COVER);
            db.execSQL(CREATE_CULTURE);
            db.execSQL(CREATE_MODULE);
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Confirms that every column listed in the Culture, Cover and Module models exists in its
     * table, and rebuilds all three tables when one does not. Extra table columns that are absent
     * from a list are not detected.
     */
    public void checkForUpdatesToDatabase()
    {
        boolean cultureColumnsComplete = false;
        boolean coverColumnsComplete = false;
        boolean moduleColumnsComplete = false;

        // The checks are chained: covers are inspected only when cultures are complete, and
        // modules only when covers are too. For example, a culture column missing from the table
        // breaks the first loop, skips the other two checks and reaches the rebuild in the outer
        // else branch.
        cultureColumnsComplete = true;
        for(int i=0;i<Culture.columns.size();i++)
        {
            // existsColumnInTable can itself rebuild the tables when its probe query throws and
            // then return false, so a missing table leads to a second rebuild here, which drops
            // the tables that were just recreated, now empty.
            if(!existsColumnInTable(this.getWritableDatabase(), Culture.nameTable, Culture.columns.get(i)))
            {
                cultureColumnsComplete = false;
                break;
            }
        }

        if(cultureColumnsComplete)
        {
            coverColumnsComplete = true;
            for (int i = 0; i < Cover.columns.size(); i++) {
                if (!existsColumnInTable(this.getWritableDatabase(), Cover.nameTable, Cover.columns.get(i))) {
                    coverColumnsComplete = false;
                    break;
                }
            }

            if (coverColumnsComplete) {
                moduleColumnsComplete = true;
                for (int i = 0; i < Module.columns.size(); i++) {
                    if (!existsColumnInTable(this.getWritableDatabase(), Module.nameTable, Module.columns.get(i))) {
                        moduleColumnsComplete = false;
                        break;
                    }
                }
                if (!moduleColumnsComplete) {
                    // The version arguments are ignored by onUpgrade. The current version only
                    // forces the rebuild.
                    onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
                }
            }
            else
            {
                // Reached when a cover column is missing; cultures were complete, but their rows
                // are dropped as well.
                onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
            }
        }
        else
        {
            // Reached when a culture column is missing; the cover and module tables were not
            // checked at all.
            onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
        }
    }

    /**
     * Returns true only if the named column appears in the table's current layout. Any exception
     * in the probe, such as a missing table, rebuilds every table before returning false.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck)
    {
        Cursor mCursor = null;
        try
        {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
            {
                // The finally block still runs after these returns, so the cursor is closed on
                // every path.
                return true;
            }
            else
            {
                return false;
            }

        }
        catch (Exception ex)
        {
            // The rebuild runs before the message is printed, so a failing probe has already
            // recreated the schema when the caller sees false.
            onUpgrade(inDatabase, DATABASE_VERSION, DATABASE_VERSION);
            System.out.println(ex.getMessage());
            return false;
        }
        finally
        {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Drops and recreates every table regardless of the version numbers passed in; this class
     * calls it directly as a recovery step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            // All three tables are dropped and recreated together, so no data survives any upgrade
            // or recovery. A failure is printed and not retried here: the same statements on the
            // same database would fail again.
            db.execSQL("DROP TABLE IF EXISTS " + Cover.nameTable);
            db.execSQL("DROP TABLE IF EXISTS " + Culture.nameTable);
            db.execSQL("DROP TABLE IF EXISTS " + Module.nameTable);
            // onCreate catches its own SQLiteException, so the catch below sees only failures of
            // the DROP statements.
            onCreate(db);
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Writes all seven cover columns as a new row without checking for an existing row with the
     * same id.
     */
    public void insertCover(Cover cover)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(Cover.idColumn, cover.id);
            values.put(Cover.titleColumn, cover.title);
            values.put(Cover.actionUrlColumn, cover.actionURL);
            values.put(Cover.targetsColumn, cover.targets);
            values.put(Cover.wtcColumn, cover.wtc);
            values.put(Cover.atlColumn, cover.atl);
            values.put(Cover.toyotaWebsiteColumn, cover.toyotaWebsite);

            SQLiteDatabase db = this.getWritableDatabase();

            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing;
            // the result is not checked here.
            db.insert(Cover.nameTable, null, values);
            // Closing here means the next call reopens the file through getWritableDatabase.
            db.close();
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public void updateCover(Cover cover)
    {
        try
        {
            ContentValues values = new ContentValues();
            // The id is part of the values, so each matched row has its id rewritten with the same
            // value.
            values.put(Cover.idColumn, cover.id);
            values.put(Cover.titleColumn, cover.title);
            values.put(Cover.actionUrlColumn, cover.actionURL);
            values.put(Cover.targetsColumn, cover.targets);
            values.put(Cover.wtcColumn, cover.wtc);
            values.put(Cover.atlColumn, cover.atl);
            values.put(Cover.toyotaWebsiteColumn, cover.toyotaWebsite);

            SQLiteDatabase db = this.getWritableDatabase();

            // The WHERE clause is built by text from the int id; for id 7 it becomes the id column
            // name followed by "=7", matching every row with that id.
            db.update(Cover.nameTable, values, Cover.idColumn + "=" + cover.id, null);
            db.close();
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public void deleteCover(Cover cover)
    {
        try
        {
            SQLiteDatabase dbDelete = this.getWritableDatabase();
            // The id is passed as a bound argument, so it is compared as the text "7" for id 7.
            dbDelete.delete(Cover.nameTable, Cover.idColumn + " = ?",
                    new String[] { String.valueOf(cover.id) });
            dbDelete.close();
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Returns every cover row as a Cover. On an exception it returns the covers read so far,
     * possibly none, and never null.
     */
    public ArrayList<Cover> getCovers()
    {
        ArrayList<Cover> covers = new ArrayList<Cover>();
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + Cover.nameTable;
            Cursor cursor = db.rawQuery(selectQuery, null);
            // moveToFirst is false on an empty table, so the loop is skipped and the list is
            // returned empty.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(Cover.idColumn));
                    String title = cursor.getString(cursor.getColumnIndex(Cover.titleColumn));
                    String actionURL = cursor.getString(cursor.getColumnIndex(Cover.actionUrlColumn));
                    String targets = cursor.getString(cursor.getColumnIndex(Cover.targetsColumn));
                    String wtc = cursor.getString(cursor.getColumnIndex(Cover.wtcColumn));
                    int atl;
                    try
                    {
                        // If reading atl throws, the cover is kept with atl set to -1 instead of
                        // dropping the whole read.
                        atl = cursor.getInt(cursor.getColumnIndex(Cover.atlColumn));
                    }
                    catch(Exception ex)
                    {
                        atl = -1;
                    }
                    String toyotaWebsite = cursor.getString(cursor.getColumnIndex(Cover.toyotaWebsiteColumn));

                    Cover cover = new Cover(id, title, actionURL, targets, wtc, atl, toyotaWebsite);

                    covers.add(cover);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
        }
        return covers;
    }

    /**
     * Loads the first row whose id column equals the argument; the WHERE clause names that column
     * directly rather than through Cover.idColumn.
     */
    public Cover getCoverById(int id)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + Cover.nameTable + " WHERE id = " + id;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst())
            {
                String title = cursor.getString(cursor.getColumnIndex(Cover.titleColumn));
                String actionURL = cursor.getString(cursor.getColumnIndex(Cover.actionUrlColumn));
                String targets = cursor.getString(cursor.getColumnIndex(Cover.targetsColumn));
                String wtc = cursor.getString(cursor.getColumnIndex(Cover.wtcColumn));
                int atl;
                try
                {
                    atl = cursor.getInt(cursor.getColumnIndex(Cover.atlColumn));
                }
                catch(Exception ex)
                {
                    atl = -1;
                }
                String toyotaWebsite = cursor.getString(cursor.getColumnIndex(Cover.toyotaWebsiteColumn));

                // The cursor is closed on a hit as well; the database stays open for the next
                // call. Null means either no row or an error.
                cursor.close();
                // The returned cover takes its id from the argument rather than from the row.
                return new Cover(id, title, actionURL, targets, wtc, atl, toyotaWebsite);
            }
            // Reached only when no row matched; this path also closes the database.
            cursor.close();
            db.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
        }
        return null;
    }

    /**
     * Stores one culture row. On a SQLite error every table is rebuilt, so covers and modules are
     * lost along with cultures.
     */
    public void insertCulture(Culture culture)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(Culture.cultureColumn, culture.culture);
            values.put(Culture.hashCodeColumn, culture.hashCode);
            values.put(Culture.wtcColumn, culture.wtc);
            values.put(Culture.advertWtcColumn, culture.advertWtc);
            values.put(Culture.privacyUrlColumn, culture.privacyPolicy);
            values.put(Culture.toyotaWebsiteColumn, culture.toyotaWebsite);

            SQLiteDatabase db = this.getWritableDatabase();

            db.insert(Culture.nameTable, null, values);
            db.close();
        }
        catch(SQLiteException ex)
        {
            // The rebuild reopens the writable database because the failing call may have left it
            // closed.
            onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
            System.out.println(ex.getMessage());
        }
    }

    public void updateCulture(Culture culture)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(Culture.cultureColumn, culture.culture);
            values.put(Culture.hashCodeColumn, culture.hashCode);
            values.put(Culture.wtcColumn, culture.wtc);
            values.put(Culture.advertWtcColumn, culture.advertWtc);
            values.put(Culture.privacyUrlColumn, culture.privacyPolicy);
            values.put(Culture.toyotaWebsiteColumn, culture.toyotaWebsite);

            SQLiteDatabase db = this.getWritableDatabase();

            // String.valueOf turns a null culture into the text "null", which matches only rows
            // whose culture column holds that text.
            db.update(Culture.nameTable, values, Culture.cultureColumn + " = ?",
                    new String[] { String.valueOf(culture.culture) });
            db.close();
        }
        catch(SQLiteException ex)
        {
            onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Removes every culture row whose culture text matches; an error rebuilds all tables.
     */
    public void deleteCulture(Culture culture)
    {
        try
        {
            SQLiteDatabase dbDelete = this.getWritableDatabase();
            dbDelete.delete(Culture.nameTable, Culture.cultureColumn + " = ?",
                    new String[] { String.valueOf(culture.culture) });
            dbDelete.close();
        }
        catch(SQLiteException ex)
        {
            onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Returns every culture row. Unlike the cover and module reads, any exception here also
     * rebuilds all tables before returning the cultures read so far.
     */
    public ArrayList<Culture> getCultures()
    {
        ArrayList<Culture> cultures = new ArrayList<Culture>();
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + Culture.nameTable;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    String cultureString = cursor.getString(cursor.getColumnIndex(Culture.cultureColumn));
                    String hashCode = cursor.getString(cursor.getColumnIndex(Culture.hashCodeColumn));
                    String wtc = cursor.getString(cursor.getColumnIndex(Culture.wtcColumn));
                    String advertWtc = cursor.getString(cursor.getColumnIndex(Culture.advertWtcColumn));
                    String privacyPolicy = cursor.getString(cursor.getColumnIndex(Culture.privacyUrlColumn));
                    String toyotaWebsite = cursor.getString(cursor.getColumnIndex(Culture.toyotaWebsiteColumn));

                    Culture culture = new Culture(cultureString, hashCode, wtc, advertWtc, privacyPolicy, toyotaWebsite);

                    cultures.add(culture);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        catch(Exception ex)
        {
            // A read failure, such as a missing culture table, triggers the full rebuild and an
            // empty culture table.
            onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
            System.out.println(ex.getMessage());
        }
        return cultures;
    }

    /**
     * Stores a module with only the id of its cover, so the cover itself must be saved separately
     * for later reads to find it.
     */
    public void insertModule(Module module)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(Module.idColumn, module.id);
            values.put(Module.typeColumn, module.type);
            values.put(Module.parametersColumn, module.parameters);
            // A module whose cover is null throws NullPointerException here, which is not a
            // SQLiteException and so reaches the caller.
            values.put(Module.idCoverColumn, module.cover.id);
            values.put(Module.targetsColumn, module.targets);
            values.put(Module.baseUrlColumn, module.baseUrl);
            values.put(Module.titleColumn, module.title);

            SQLiteDatabase db = this.getWritableDatabase();

            db.insert(Module.nameTable, null, values);
            db.close();
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public void updateModule(Module module)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(Module.idColumn, module.id);
            values.put(Module.typeColumn, module.type);
            values.put(Module.parametersColumn, module.parameters);
            values.put(Module.idCoverColumn, module.cover.id);
            values.put(Module.targetsColumn, module.targets);
            values.put(Module.baseUrlColumn, module.baseUrl);
            values.put(Module.titleColumn, module.title);

            SQLiteDatabase db = this.getWritableDatabase();

            // Like updateCover, this matches by an id written into the clause text and rewrites
            // the id with itself.
            db.update(Module.nameTable, values, Module.idColumn + "=" + module.id, null);
            db.close();
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public void deleteModule(Module module)
    {
        try
        {
            SQLiteDatabase dbDelete = this.getWritableDatabase();
            // Removes every module row with this id; covers are left untouched.
            dbDelete.delete(Module.nameTable, Module.idColumn + " = ?",
                    new String[] { String.valueOf(module.id) });
            dbDelete.close();
        }
        catch(SQLiteException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Returns the modules whose cover-id column equals idCover, each with its cover loaded again
     * by getCoverById, so n matching rows cost n extra queries.
     */
    public ArrayList<Module> getModulesByCoverId(int idCover)
    {
        ArrayList<Module> modules = new ArrayList<Module>();
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // idCover is an int, so the concatenated clause is always a plain number comparison.
            String selectQuery = "SELECT * FROM " + Module.nameTable + " WHERE " + Module.idCoverColumn + " = " + idCover;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex(Module.idColumn));
                    String type = cursor.getString(cursor.getColumnIndex(Module.typeColumn));
                    String parameters = cursor.getString(cursor.getColumnIndex(Module.parametersColumn));
                    int idCoverForModule = cursor.getInt(cursor.getColumnIndex(Module.idCoverColumn));
                    // getCoverById returns null when no cover row has this id, so such a module is
                    // built with a null cover.
                    Cover cover = this.getCoverById(idCoverForModule);
                    String targets = cursor.getString(cursor.getColumnIndex(Module.targetsColumn));
                    String baseUrl = cursor.getString(cursor.getColumnIndex(Module.baseUrlColumn));
                    String title = cursor.getString(cursor.getColumnIndex(Module.titleColumn));

                    Module module = new Module(id, type, parameters, cover, targets, baseUrl, title);
    
                    modules.add(module);
                } while (cursor.moveToNext());
            }
            // Both cursor and database are closed only after the loop has finished reading every
            // row.
            cursor.close();
            db.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
        }
        return modules;
    }

    /**
     * Returns every module row, resolving each one's cover the same way as getModulesByCoverId; on
     * an exception it returns the modules read so far.
     */
    public ArrayList<Module> getModules()
    {
        ArrayList<Module> modules = new ArrayList<Module>();
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + Module.nameTable;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(Module.idColumn));
                    String type = cursor.getString(cursor.getColumnIndex(Module.typeColumn));
                    String parameters = cursor.getString(cursor.getColumnIndex(Module.parametersColumn));
                    int idCover = cursor.getInt(cursor.getColumnIndex(Module.idCoverColumn));
                    // One cover query per module row; two modules with the same cover get two
                    // separate Cover objects.
                    Cover cover = this.getCoverById(idCover);
                    String targets = cursor.getString(cursor.getColumnIndex(Module.targetsColumn));
                    String baseUrl = cursor.getString(cursor.getColumnIndex(Module.baseUrlColumn));
                    String title = cursor.getString(cursor.getColumnIndex(Module.titleColumn));

                    Module module = new Module(id, type, parameters, cover, targets, baseUrl, title);

                    modules.add(module);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        catch(Exception ex)
        {
            // Failures are only printed, and the caller cannot tell an error from an empty table.
            System.out.println(ex.getMessage());
        }
        return modules;
    }
}
