/*
 * Base for main-thread dispatchers that can name itself when it is the loaded main dispatcher or
 * that dispatcher's immediate variant.
 */
package app.coroutines;

public abstract class MainDispatcherBase extends CoroutineDispatcher {

    public abstract MainDispatcherBase immediate();

    protected final String describeMainDispatcher() {
        MainDispatcherBase main = MainDispatcherLoader.getMain();
        String description;
        MainDispatcherBase immediatePresentation;
        if (this == main) {
            description = "Dispatchers.Main";
        } else {
            // A main dispatcher without an immediate variant may throw
            // UnsupportedOperationException; that counts as no match, and the result is null.
            try {
                immediatePresentation = main.immediate();
            } catch (UnsupportedOperationException e) {
                immediatePresentation = null;
            }

            if (this == immediatePresentation) {
                description = "Dispatchers.Main.immediate";
            } else {
                description = null;
            }
        }

        return description;
    }
}
