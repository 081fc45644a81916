package dev.brasator.builds.libs.postgresql.util;

/**
 * An interface that indicates the size of the implementing object as accurately as possible,
 * and always at least its memory footprint, in bytes.
 */
public interface CanEstimateSize {
  /**
   * Size in bytes, never below the object's actual memory footprint.
   */
  long getSize();
}
