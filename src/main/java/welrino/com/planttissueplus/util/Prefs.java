/*
 * String keys for values kept in preferences; each constant's value equals its name. USERNAME and
 * PASSWORD are written after a successful login, and SUFFIX is read when a barcode is generated.
 */
package welrino.com.planttissueplus.util;

public class Prefs {
  public static final String USERNAME = "USERNAME";
  public static final String PASSWORD = "PASSWORD";
  public static final String SUFFIX = "SUFFIX";


  // JSON LISTS
  public static final String JSON_INFO_LIST_DATA = "JSON_INFO_LIST_DATA";
  public static final String JSON_UNSUBMITTED_SAMPLES = "JSON_UNSUBMITTED_SAMPLES";
  public static final String JSON_PACKAGE_LIST = "JSON_PACKAGE_LIST";
  public static final String JSON_DEALER_LIST = "JSON_DEALER_LIST";
  public static final String JSON_SAMPLE_DESCRIPTION_LIST = "JSON_SAMPLE_DESCRIPTION_LIST";
  public static final String JSON_FARM_LIST = "JSON_FARM_LIST";

  public static final String JSON_PROFILES = "JSON_PROFILES";
}
