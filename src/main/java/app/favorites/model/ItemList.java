package app.favorites.model;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    /**
     * Raw list, so the compiler does not check element types.
     */
    public List items = new ArrayList();
}
