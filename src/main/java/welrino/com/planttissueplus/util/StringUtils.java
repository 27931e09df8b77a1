/*
 * Treats null and zero-length strings alike, while a string made only of spaces counts as
 * non-empty.
 */
package welrino.com.planttissueplus.util;

public class StringUtils {
  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
