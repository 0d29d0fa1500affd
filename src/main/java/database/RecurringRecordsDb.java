package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import storage.RecordEntry;

/**
 * The device's store of the contracts of recurring investments (one row per contract key). The
 * recurring investments page loads what is stored, then clears it: the server keeps the list from
 * then on.
 */
public class RecurringRecordsDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "recurring_records.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "records";
    private static final String COLUMN_KEY = "record_key";

    public RecurringRecordsDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Every stored entry, in the order stored. */
    public List<RecordEntry> getAll() {
        List<RecordEntry> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[] {COLUMN_KEY}, null, null, null, null, "rowid")) {
            while (c.moveToNext()) {
                entries.add(new RecordEntry(c.getString(0)));
            }
        }
        return entries;
    }

    public void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
