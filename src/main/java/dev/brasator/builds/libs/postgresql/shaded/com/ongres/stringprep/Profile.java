package dev.brasator.builds.libs.postgresql.shaded.com.ongres.stringprep;

import java.util.Set;

/**
 * A stringprep profile.
 */
public interface Profile {

  /**
   * Indicates the profile definition as the composition of several stringprep
   * {@link Option} values.
   *
   * @return set containing the included options in this profile
   */
  Set<Option> profile();

  /**
   * To be implemented in case additional mappings for characters such as
   * U+00AD, or additional prohibited characters such as U+0221 are needed.
   */
  default int[] additionalMappingTable(int codePoint) {
    // Default maps each code point to itself, so nothing is changed.
    return new int[]{codePoint};
  }

  /**
   * To be implemented in case additional mappings for characters such as
   * U+00AD, or additional prohibited characters such as U+0221 are needed.
   */
  default boolean prohibitedAdditionalCharacters(int codePoint) {
    // Default prohibits nothing beyond what the options in profile() already prohibit.
    return false;
  }

  /**
   * Prepares a given string using the implemented profile.
   *
   * @param str the (unprepared) string to handle
   * @return the string sanitized using this profile
   * @see #prepareStored(char[])
   */
  default char[] prepareQuery(char[] str) {
    // false selects query handling; prepareStored passes true to apply stored-string handling.
    return new Stringprep(this, false).prepare(str);
  }

  /**
   * Prepares a given string using the implemented profile.
   *
   * @param str the (unprepared) string to handle
   * @return the string sanitized using this profile
   * @see #prepareStored(String)
   */
  default String prepareQuery(String str) {
    // String overloads go through char arrays, so a null str throws NullPointerException.
    return new String(prepareQuery(str.toCharArray()));
  }

  /**
   * Prepares a given string using the implemented profile.
   *
   * @param str the (unprepared) string to handle
   * @return the string sanitized using this profile
   * @see #prepareQuery(char[])
   */
  default char[] prepareStored(char[] str) {
    return new Stringprep(this, true).prepare(str);
  }

  /**
   * Prepares a given string using the implemented profile.
   *
   * @param str the (unprepared) string to handle
   * @return the string sanitized using this profile
   * @see #prepareQuery(String)
   */
  default String prepareStored(String str) {
    return new String(prepareStored(str.toCharArray()));
  }

}
