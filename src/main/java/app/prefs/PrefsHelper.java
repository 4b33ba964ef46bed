/*
 * Reads and writes single values in one SharedPreferences file whose name is fixed by
 * getPrefsName. The runtime type of the value passed picks the typed getter or setter. The
 * preferences instance is created lazily by whichever method runs first and is then shared through
 * the static field.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnovo.server.lua.LogManager;

public class PrefsHelper {
	public static SharedPreferences preferences;

	/**
	 * obj is both the default and the type selector; a null default matches no branch and returns
	 * null.
	 */
	public static Object getValue(Context context, String key, Object obj) {
		if (context == null) {
			return null;
		}
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
			}
			if (obj instanceof String) {
				return preferences.getString(key, (String) obj);
			} else if (obj instanceof Integer) {
				return preferences.getInt(key, (Integer) obj);
			} else if (obj instanceof Boolean) {
				return preferences.getBoolean(key, (Boolean) obj);
			} else if (obj instanceof Float) {
				return preferences.getFloat(key, (Float) obj);
			} else if (obj instanceof Long) {
				return preferences.getLong(key, (Long) obj);
			} else if (obj instanceof Double) {
				// SharedPreferences has no double type, so putValue stores a Double as its string,
				// and this reads the raw entry back. Example: putValue(ctx, "k", 1.5) stores
				// "1.5", and getValue(ctx, "k", 0.0) returns 1.5.
				Object stored = preferences.getAll().get(key);
				return stored == null ? obj : Double.valueOf(stored.toString());
			} else {
				return null;
			}
		} catch (Exception e) {
			// A stored value of a different type makes the typed getter throw ClassCastException,
			// which ends here with null.
			LogManager.getInstance().add("数据存储异常:" + e.getMessage() );
			return null;
		}
	}

	public static void putValue(Context context, String key, Object obj) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (obj instanceof String) {
			editor.putString(key, (String) obj);
		} else if (obj instanceof Integer) {
			editor.putInt(key, (Integer) obj);
		} else if (obj instanceof Float) {
			editor.putFloat(key, (Float) obj);
		} else if (obj instanceof Long) {
			editor.putLong(key, (Long) obj);
		} else if (obj instanceof Boolean) {
			editor.putBoolean(key, (Boolean) obj);
		} else {
			// Every other type, Double included, is stored as its toString.
			editor.putString(key, obj.toString());
		}
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
	}

	private static String getPrefsName(Context context) {
		String packageName ="com.aojoyaplug";
		return packageName;
	}

}
