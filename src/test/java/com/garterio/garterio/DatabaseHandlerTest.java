/*
 * Checks the database's schema check: a complete schema keeps its rows, and a table that is
 * missing a column is rebuilt with that column. Each case drops a table and recreates it with
 * fewer columns through raw SQL. It then runs the check and reads the columns on a fresh
 * connection.
 */
package com.garterio.garterio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garterio.garterio.model.Culture;
import com.garterio.garterio.model.Module;
import com.garterio.garterio.util.DatabaseHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DatabaseHandlerTest extends AppTest {

    @Test
    public void schemaCheckKeepsACompleteSchemaAndRebuildsOneMissingAColumn() {
        DatabaseHandler database = DatabaseHandler.getInstance();
        Culture.createObject("default", "1", "w.wtc", "", "https://privacy.example", "https://site.example");
        // The schema is complete at this point, so the check keeps the stored culture.
        database.checkForUpdatesToDatabase();
        assertEquals(1, Culture.getCulturesFromDatabase().size());

        // Culture is recreated without the advert WTC column, which the check must bring back.
        replaceTable(database, "CREATE TABLE Culture (culture TEXT, hashCode TEXT, wtc TEXT)");
        database.checkForUpdatesToDatabase();
        assertTrue(hasColumn(database, Culture.nameTable, Culture.advertWtcColumn));

        // The same happens for Module, which loses its parameters column.
        replaceTable(database, "CREATE TABLE Module (id INTEGER, idCover INTEGER)");
        database.checkForUpdatesToDatabase();
        assertTrue(hasColumn(database, Module.nameTable, Module.parametersColumn));
    }

    private static void replaceTable(DatabaseHandler database, String create) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The table name is the third word of the CREATE statement, for example Culture in "CREATE
        // TABLE Culture (...)".
        db.execSQL("DROP TABLE " + create.split(" ")[2]);
        db.execSQL(create);
    }

    /** Reads the table's columns on a new connection, as the statements cached by the check see the old ones. */
    private static boolean hasColumn(DatabaseHandler database, String table, String column) {
        database.close();
        // LIMIT 0 returns no rows but the cursor still knows every column, so getColumnIndex gives
        // -1 only for a missing one.
        try (Cursor cursor = database.getWritableDatabase().rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return cursor.getColumnIndex(column) != -1;
        }
    }
}
