package dev.brasator.builds.libs.postgresql.util;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This interface is similar to {@link java.util.Map}, except it supports the concept of a value
 * lifecycle.
 */
public interface Gettable<K extends @NonNull Object, V extends @NonNull Object> {
  /**
   * Return the value with the one key, or return {@code null} if none exists.
   *
   * @return value associated with single key, or {@code null} if no value is associated with the key
   */
  @Nullable V get(K value);
}
