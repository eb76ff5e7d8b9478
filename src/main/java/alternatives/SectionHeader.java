/*
 * Titled row separating list sections; visibility is set per header.
 */
package alternatives;

public class SectionHeader extends ListEntry {
    public String title;
    public String detail;
    public int visibility;

    public SectionHeader() {
        super(EntryType.SectionHeader);
    }
}
