/*
 * Memoizing Provider wrapper: get calls the wrapped provider once and returns that object from
 * then on, and of never wraps a DoubleCheck twice.
 */
package injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DoubleCheck implements Provider {
  private static final Object UNINITIALIZED = new Object();
  /**
   * A private sentinel marks the unset state, so a null result is cached too instead of causing
   * another call.
   */
  private volatile Object value = UNINITIALIZED;
  private volatile Provider provider;

  private DoubleCheck(Provider provider) {
    this.provider = provider;
  }

  public static Provider of(Provider provider) {
    Preconditions.checkNotNull(provider);

    if (provider instanceof DoubleCheck) {
      return provider;
    }

    return new DoubleCheck(provider);
  }

  /**
   * The wrapped provider may re-enter get on the same thread, because synchronized is reentrant.
   * If that inner call stored a different object, the outer call throws; the same object is
   * accepted.
   */
  public static Object checkNotRecursive(Object currentValue, Object newValue) {
    if ((currentValue == UNINITIALIZED) || (currentValue == newValue)) {
      return newValue;
    }

    throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentValue + " & " + newValue + ". This is likely due to a circular dependency.");
  }

  @Override
  public Object get() {
    // Double-checked locking so the wrapped provider is invoked at most once.
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          result = provider.get();
          value = checkNotRecursive(value, result);
          // Dropping the provider releases it once the value is cached.
          provider = null;
        }
      }
    }

    return result;
  }
}
