/*
 * Keeps favourites in one SQLite table of Domini/Clau/Valor text rows, and opens the database at a
 * file path it builds itself on external storage. The constructor resolves that path through
 * getDbName before the framework opens the file. onCreate builds the table on first open, and
 * onUpgrade rebuilds it when the version number rises.
 */
package net.allalor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import net.allalor.gig.MainActivity;

public class SQLHelper extends SQLiteOpenHelper {

    public static final String COLUMNA_ID = "Id";
    public static final String COLUMNA_DOMINI = "Domini";
    public static final String COLUMNA_CLAU = "Clau";
    public static final String COLUMNA_VALOR = "Valor";

    /**
     * Same order as COLUMNES_SELECT, so either one can serve as the column list for queries on
     * this table.
     */
    public static final String[] COLUMNES =
            {
                    COLUMNA_ID,
                    COLUMNA_DOMINI,
                    COLUMNA_CLAU,
                    COLUMNA_VALOR
            };

    public static final String COLUMNES_SELECT = "Id,Domini,Clau,Valor";
    private static final String DATABASE_NAME = "GigNoiseDB";
    private static final int DATABASE_VERSION = 1;
    public static final String TAULA_PREFERIT = "Preferit";
    /**
     * Every constraint resolves conflicts with IGNORE, so an insert that repeats an existing
     * Domini and Clau pair, or that has a null text column, is skipped and the existing row is
     * kept.
     */
    private static final String CREATE_PREFERIT_TABLE = "CREATE TABLE IF NOT EXISTS " + TAULA_PREFERIT + " ( " +
            COLUMNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMNA_DOMINI + " TEXT NOT NULL ON CONFLICT IGNORE, " +
            COLUMNA_CLAU + " TEXT NOT NULL ON CONFLICT IGNORE, " +
            COLUMNA_VALOR + " TEXT NOT NULL ON CONFLICT IGNORE, " +
            "UNIQUE(" + COLUMNA_DOMINI + "," + COLUMNA_CLAU + ") ON CONFLICT IGNORE" +
            ")";

    private static final String DROP_PREFERIT_TABLE = "DROP TABLE IF EXISTS " + TAULA_PREFERIT;

    public static final String DOM_ARTIST="Artist";
    public static final String DOM_VENUE="Venue";
    public static final String DOM_CITY="City";

    public SQLHelper(Context context) {
        // An absolute path is passed instead of a bare name, so the file lives in the GigNoise
        // folder and not in the app's default database directory.
        super(context, getDbName(context), null, DATABASE_VERSION);
    }

    public SQLHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, dbName, factory, version);
    }

    /**
     * Obté el nom de la base de dades i crea la carpeta si no existeix.
     */
    private static String getDbName(Context context) {
        File dir;
        // When MainActivity.bTeMemExt is set, the shared external storage root is used; otherwise
        // the app-specific external files directory is used.
        if (MainActivity.bTeMemExt) {
            dir = new File(Environment.getExternalStorageDirectory(), "GigNoise");
        } else {
            dir = new File(context.getExternalFilesDir(null), "GigNoise");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Gives <root>/GigNoise/GigNoiseDB.
        return dir.getPath() + File.separator + DATABASE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PREFERIT_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating means an upgrade discards every saved favourite.
        db.execSQL(DROP_PREFERIT_TABLE);
        onCreate(db);
    }

}
