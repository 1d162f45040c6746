package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The parental-control password: one row (id 1) in table "parental_password". */
public final class PasswordDatabase extends SQLiteOpenHelper {
    public PasswordDatabase(Context context) {
        super(context, "parental_password.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE parental_password (id INTEGER PRIMARY KEY, password TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the password in place of any earlier one; the row id (above 0) when saved, else -1. */
    public long savePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("password", password);
        return getWritableDatabase().insertWithOnConflict("parental_password", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored password, or fallback while none is stored. */
    public String getPassword(String fallback) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT password FROM parental_password WHERE id = ?", new String[]{"1"});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : fallback;
        } finally {
            cursor.close();
        }
    }
}
