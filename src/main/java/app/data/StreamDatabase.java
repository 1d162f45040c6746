package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The provider's categories and streams (database "streams.db"). Tables: categories (category_id,
 * category_name, category_type: "movie", "tv_archive", ...) and streams (stream_id, name,
 * stream_type, category_id, container_extension). Category id "-1" stands for "All".
 */
public class StreamDatabase extends SQLiteOpenHelper {
    public StreamDatabase(Context context) {
        super(context, "streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, category_type TEXT)");
        db.execSQL("CREATE TABLE streams (stream_id TEXT, name TEXT, stream_type TEXT, category_id TEXT, container_extension TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Whether a category with this id is stored under any of the given types. */
    public boolean hasCategory(String categoryId, String... types) {
        try (SQLiteDatabase db = getReadableDatabase()) {
            for (String type : types) {
                try (Cursor c = db.rawQuery("SELECT 1 FROM categories WHERE category_id = ? AND category_type = ?",
                        new String[]{categoryId, type})) {
                    if (c.moveToFirst()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * In one transaction, replaces the stored movie categories and the movies ("all", or only
     * those of categoryId) with the given rows.
     */
    public void replaceMovies(String categoryId, List<ContentValues> categories, List<ContentValues> movies) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.beginTransaction();
            try {
                db.delete("categories", "category_type = ?", new String[]{"movie"});
                if ("all".equals(categoryId)) {
                    db.delete("streams", "stream_type = ?", new String[]{"movie"});
                } else {
                    db.delete("streams", "stream_type = ? AND category_id = ?", new String[]{"movie", categoryId});
                }
                for (ContentValues category : categories) {
                    category.put("category_type", "movie");
                    db.insertOrThrow("categories", null, category);
                }
                for (ContentValues movie : movies) {
                    db.insertOrThrow("streams", null, movie);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
