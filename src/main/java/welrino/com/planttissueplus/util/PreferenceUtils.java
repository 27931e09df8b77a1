package welrino.com.planttissueplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// Reads and writes strings in the app's default shared preferences.
public class PreferenceUtils {
  // Returns "" for a key that is not set.
  public static String getPrefString(Context context, String key) {
    return prefs(context).getString(key, "");
  }

  // A null value clears the key.
  public static void setPrefString(Context context, String key, String value) {
    if (value == null) {
      // commit() writes before returning, so a read right after already sees the key gone.
      prefs(context).edit().remove(key).commit();
    } else {
      prefs(context).edit().putString(key, value).commit();
    }
  }

  private static SharedPreferences prefs(Context context) {
    // Every call uses the same default file, so any reader of default preferences sees these keys.
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
}
