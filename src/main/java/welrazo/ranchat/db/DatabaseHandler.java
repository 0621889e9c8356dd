/*
 * Stores chat messages in one SQLite table through a process-wide singleton. Callers add messages,
 * either their own or the partner's, mark their own messages seen by id, read them all back in
 * insertion order as a cursor, and wipe the table. The constructor is private, so every caller
 * goes through getInstance, which holds the application context rather than whatever context is
 * passed in.
 */
package welrazo.ranchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the current conversation's messages and their seen state.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ranchat.db", TABLE_MESSAGES = "messages";
    private static final int DATABASE_VERSION = 1;

    /**
     * Created lazily by getInstance under the class lock; TestSupport.setUpDevice sets it back to
     * null so the next call builds a fresh helper.
     */
    private static DatabaseHandler sInstance;

    public static synchronized DatabaseHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (id TEXT PRIMARY KEY, mine INTEGER, type INTEGER,"
                + " content TEXT, seen INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored message instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    public void addMessage(String id, boolean mine, int type, String content) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("mine", mine ? 1 : 0);
        values.put("type", type);
        values.put("content", content);
        // CONFLICT_REPLACE makes a repeated id delete the old row and insert a new one, so seen
        // returns to its default 0 and the row gets a new rowid.
        getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Marks one of the user's own messages seen; false when the current conversation holds no such message. */
    public boolean setSeen(String id) {
        ContentValues values = new ContentValues();
        values.put("seen", 1);
        // The mine = 1 clause stops a receipt from marking one of the partner's messages; update
        // returns the number of rows changed, so an unknown id or a partner's id gives false.
        return getWritableDatabase().update(TABLE_MESSAGES, values, "id = ? AND mine = 1", new String[]{id}) > 0;
    }

    /** The messages in the order they came: id, mine, type, content, seen. */
    public Cursor getMessages() {
        // Ordering by the implicit rowid gives insertion order; the caller owns the cursor and
        // must close it.
        return getReadableDatabase().query(TABLE_MESSAGES, new String[]{"id", "mine", "type", "content", "seen"},
                null, null, null, null, "rowid");
    }

    public void deleteAllMessages() {
        getWritableDatabase().delete(TABLE_MESSAGES, null, null);
    }
}
