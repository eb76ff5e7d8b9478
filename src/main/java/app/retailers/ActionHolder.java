/*
 * Holds a notice row's optional title, subtitle, subtitle action and progress flag, all final.
 * Only the boolean constructor can set the flag; every other constructor leaves it false.
 */
package app.retailers;

public class ActionHolder {

    private final boolean visible;
    private final String text;
    private final String subtitle;
    private final Runnable action;

    public ActionHolder(String text, String subtitle, Runnable action) {
        this.visible = false;
        this.text = text;
        this.subtitle = subtitle;
        this.action = action;
    }

    public ActionHolder(boolean visible) {
        this.visible = visible;
        this.text = null;
        this.subtitle = null;
        this.action = null;
    }

    public ActionHolder(String text) {
        this.visible = false;
        this.text = text;
        this.subtitle = null;
        this.action = null;
    }

    public ActionHolder() {
        this.visible = false;
        this.text = null;
        this.subtitle = null;
        this.action = null;
    }

    public String getText() {
        return text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Runnable getAction() {
        return action;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * True when the progress flag is set or a title exists; a subtitle or action alone does not
     * count. Example: new ActionHolder(null, "Retry", r) gives false, so both adapters skip its
     * NoticeItem.
     */
    public boolean hasContent() {
        return visible || text != null;
    }
}
