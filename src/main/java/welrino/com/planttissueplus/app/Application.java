/*
 * Builds sample barcodes from the seconds elapsed since the start of the current half year, and
 * keeps one shared Sample in a static field so every screen works on the same record. generateCode
 * also appends the suffix saved in preferences.
 */
package welrino.com.planttissueplus.app;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import welrino.com.planttissueplus.model.Sample;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

public class Application {
  private static Sample sample;

  public static String generateCode(Context context) {
    String barcode = "";

    // define the sample series (start of the current half year)
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    // Calendar months are zero-based, so the month < 6 test below picks January to June.
    int month = calendar.get(Calendar.MONTH);

    // English AM/PM, as the strings parsed below are written, whatever the phone's language
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);

    // if in first half of year -> first series
    Date series = null;
    try {
      if (month < 6) {
        series = format.parse(String.format("01/01/%s 12:00:00 AM", String.valueOf(year)));
      } else {
        series = format.parse(String.format("07/01/%s 12:00:00 AM", String.valueOf(year)));
      }
    } catch (ParseException e) { }

    // get time hex in seconds
    long currentTime = new Date().getTime();
    if (series != null) {
      long time = currentTime - series.getTime();
      // Example: 90061 seconds (one day, one hour, one minute, one second) is hex 15FCD, padded to
      // 015FCD and split into 015-FCD. A half year of at most 184 days is under 16,000,000
      // seconds, so it fits in six hex digits.
      long seconds = TimeUnit.MILLISECONDS.toSeconds(time);
      String timeHex = String.format("%06X", seconds);
      barcode = String.format("%s-%s", timeHex.substring(0, 3), timeHex.substring(3,6));
    }

    String suffix = PreferenceUtils.getPrefString(context, Prefs.SUFFIX);
    // If the series date failed to parse, barcode is still empty here and the result is only a
    // dash and the suffix.
    if (suffix !=null && suffix.length() > 0 ) {
      barcode += "-" + suffix;
    }

    return barcode;
  }

  public static Sample getCurrentSample() {
    // Created on first use, and again after setCurrentSample(null).
    if (sample == null)
      sample = new Sample();

    return sample;
  }

  public static void setCurrentSample(Sample s) { sample = s; }
}
