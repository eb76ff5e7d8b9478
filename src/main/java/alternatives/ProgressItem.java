/*
 * Loading row appended while the next page is being fetched.
 */
package alternatives;

public class ProgressItem extends ListEntry {
    public ProgressItem() {
        super(EntryType.ProgressBar);
    }
}
