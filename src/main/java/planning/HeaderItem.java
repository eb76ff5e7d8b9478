package planning;

/**
 * A group title in the planning list.
 */
public class HeaderItem {
    public String title;
}
