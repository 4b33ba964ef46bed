package com.melnovo.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local app database; records which store scripts have been downloaded.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;
    private final ScriptDao scriptDao = new ScriptDao();

    private AppDatabase(Context context) {
        super(context, "app.db", null, 1);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE script (id TEXT PRIMARY KEY, downloaded INTEGER NOT NULL DEFAULT 0, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ScriptDao scriptDao() {
        return scriptDao;
    }

    public class ScriptDao {
        public void markDownloaded(String id) {
            getWritableDatabase().execSQL("INSERT OR REPLACE INTO script (id, downloaded, time) VALUES (?, 1, ?)",
                    new Object[]{id, System.currentTimeMillis()});
        }
    }
}
