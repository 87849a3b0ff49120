/*
 * Describes a named option with an optional value and a hook that writes the option into a
 * cache-key digest. Identity comes from the key string alone. The key's UTF-8 bytes are encoded
 * lazily and passed, along with a value, to the updater in updateDigest.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

public final class Option<T> {

  /**
   * Leaves the digest untouched, so options built with it add nothing to a cache key.
   */
  public static final CacheKeyUpdater<Object> EMPTY_UPDATER =
      new CacheKeyUpdater<Object>() {
        @Override
        public void update(
            @NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest) {
          // Do nothing.
        }
      };

  public final T value;
  public final String key;

  public final CacheKeyUpdater<T> updater;

  @Nullable public volatile byte[] keyBytes;

  @SuppressWarnings("unchecked")
  @NonNull
  public static <T> CacheKeyUpdater<T> emptyUpdater() {
    // The unchecked cast holds because the shared updater never reads its arguments.
    return (CacheKeyUpdater<T>) EMPTY_UPDATER;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static <T> Option<T> of(
      @NonNull String key, @Nullable T value, @NonNull CacheKeyUpdater<T> cacheKeyUpdater) {
    return new Option<>(key, value, cacheKeyUpdater);
  }

  @NonNull
  public static <T> Option<T> keyOnly(@NonNull String key) {
    // The value stays null, so callers must pass their own non-null value to updateDigest.
    return new Option<>(key, null, Option.<T>emptyUpdater());
  }

  @NonNull
  public static <T> Option<T> withValue(@NonNull String key, @NonNull T value) {
    return new Option<>(key, value, Option. emptyUpdater());
  }

  public Option(@NonNull String key, @Nullable T value, @NonNull CacheKeyUpdater<T> cacheKeyUpdater) {
    Preconditions.checkNotEmpty(key);
    this.key = key;
    this.value = value;
    Preconditions.checkNotNull(cacheKeyUpdater);
    this.updater = cacheKeyUpdater;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Option)) {
      return false;
    }
    Option<?> other = (Option<?>) o;
    // Only the key is compared: two options with the same key and different values are equal.
    return key.equals(other.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Nullable
  public T getValue() {
    return value;
  }

  @NonNull
  public final byte[] getKeyBytes() {
    if (keyBytes == null) {
      // Computed on first use; racing threads may each encode and store it, and the volatile field
      // publishes the array.
      keyBytes = key.getBytes(Charsets.UTF_8);
    }
    return keyBytes;
  }

  public void updateDigest(@NonNull T value, @NonNull MessageDigest digest) {
    updater.update(getKeyBytes(), value, digest);
  }

  @Override
  public String toString() {
    return "Option{" +
        "key='" + key + '\'' +
        '}';
  }

  public interface CacheKeyUpdater<T> {
    void update(
        @NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
  }
}
