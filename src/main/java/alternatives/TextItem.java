/*
 * Row showing the query text; its callback passes an edited query back for a new search.
 */
package alternatives;

import se.melroro.common.misc.Releaser;

public class TextItem extends ListEntry {
    public String text;
    public Releaser callback;
    public boolean hasSingleAction;

    public TextItem(String text) {
        super(EntryType.ItemText);
        this.text = text;
    }
}
