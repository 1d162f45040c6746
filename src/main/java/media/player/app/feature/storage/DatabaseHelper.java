/*
 * Keeps a resume position per media id in one SQLite table. addItem inserts or replaces a row.
 * updatePosition changes only a row that already exists. getPosition gives 0 for an id with no
 * row.
 */
package media.player.app.feature.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

/** Resume positions of local videos, by media id (database "player_positions.db"). */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "positions";

    public DatabaseHelper(Context context) {
        super(context, "player_positions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per media id, which the replace in addItem relies on.
        db.execSQL("CREATE TABLE " + TABLE + " (media_id TEXT PRIMARY KEY, position INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean containsItem(String mediaId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE media_id = ?", new String[]{mediaId})) {
            // True when any row has this id; the position itself is not read.
            return c.moveToFirst();
        }
    }

    public long getPosition(String mediaId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT position FROM " + TABLE + " WHERE media_id = ?", new String[]{mediaId})) {
            // An unknown id yields 0, the same value as starting from the beginning.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void updatePosition(String mediaId, long position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        // Affects no rows when the id has no row; addItem is what creates one.
        getWritableDatabase().update(TABLE, values, "media_id = ?", new String[]{mediaId});
    }

    public void addItem(FileModel model) {
        ContentValues values = new ContentValues();
        values.put("media_id", model.getId());
        values.put("position", model.getPosition());
        // CONFLICT_REPLACE drops an existing row with the same id and writes the new position, so
        // adding twice keeps only the latest.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeItem(String mediaId) {
        getWritableDatabase().delete(TABLE, "media_id = ?", new String[]{mediaId});
    }
}
