package app.itemedit;

import se.melroro.common.backend.ServerModels;

/**
 * EditItemActivity's answer, as Gson JSON under RESULT_EXTRA. deleted is true when the item was
 * deleted in the editor; text and listId are then the ones it was loaded with. displayText is the
 * matched item text the edit chose ("" for none).
 */
public class EditItemResult {
    public static final String RESULT_EXTRA = ".output";

    public boolean deleted;
    public long itemId;
    public String text;
    public int listId;
    public ServerModels.ItemSource source;
    public String displayText;
}
