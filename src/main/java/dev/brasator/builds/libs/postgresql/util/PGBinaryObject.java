package dev.brasator.builds.libs.postgresql.util;

import java.sql.SQLException;

/**
 * Interface defining the extra methods that binary transmittable objects must provide.
 */
public interface PGBinaryObject {
  /**
   * Loads this object from its binary representation.
   */
  void setByteValue(byte[] value, int offset) throws SQLException;

  /**
   * Return the binary encoded size.
   */
  int lengthInBytes();

  /**
   * Writes the binary representation of this object into the array at the given offset.
   */
  void toBytes(byte[] bytes, int offset);
}
