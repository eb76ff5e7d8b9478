package favorites;

/**
 * One automatic favourite: its text and whether the user hid it.
 */
public class FavoriteState {
    public String text;
    public boolean hidden;

    public FavoriteState(String text, boolean hidden) {
        this.text = text;
        this.hidden = hidden;
    }
}
