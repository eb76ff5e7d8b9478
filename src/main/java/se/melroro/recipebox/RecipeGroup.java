/*
 * Entry list with an expanded flag; the list-taking constructor keeps the caller's list itself,
 * not a copy.
 */
package se.melroro.recipebox;

import java.util.ArrayList;
import java.util.List;

public class RecipeGroup {

    public boolean expanded;
    public List<ListItem> items;

    public RecipeGroup() {
        items = new ArrayList<>();
    }

    public RecipeGroup(List<ListItem> items) {
        this.items = items;
    }
}
