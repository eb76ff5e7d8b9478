/*
 * Marker type that extends Provider and declares nothing of its own.
 */
package injection;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
