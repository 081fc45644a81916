package dev.brasator.builds.libs.postgresql.shaded.com.ongres.stringprep;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a stringprep profile.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProfileName {

  /**
   * The value of the profile name.
   *
   * @return the name of the profile
   */
  String value();

}
