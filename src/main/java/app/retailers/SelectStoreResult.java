package app.retailers;

/**
 * The store picker's result. It carries nothing: SelectStoreContract always yields null.
 */
public class SelectStoreResult {
}
