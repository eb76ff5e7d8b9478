/*
 * View data for one recipe row. isSameAs treats two items as the same row when their recipe ids
 * match. equals and hashCode compare the displayed text, rating, visibilities and image, so a
 * changed row can be told apart.
 */
package se.melroro.recipebox;

import java.util.Objects;

import app.ui.DiffItem;
import app.ui.PopupMenus;

public class RecipeItem extends ListItem {
    public int recipeId;
    public String title;
    public String subtitle;
    public String details;
    public String notes;
    public int notesVisibility;
    public int rating;
    public int ratingVisibility;
    public String imageUrl;

    public CharSequence[] labels;
    public Runnable onClick;
    public PopupMenus.SelectionListener callbacks;

    public RecipeItem() {
        super(ItemType.Recipe);
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        return (item instanceof RecipeItem) && (((RecipeItem) item).recipeId == recipeId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecipeItem that = (RecipeItem) o;
        // title is compared by calling equals on this object's title, so it must not be null here.
        // labels, onClick and callbacks are left out, so items that differ only in those compare
        // equal.
        return recipeId == that.recipeId &&
                notesVisibility == that.notesVisibility &&
                rating == that.rating &&
                ratingVisibility == that.ratingVisibility &&
                title.equals(that.title) &&
                Objects.equals(subtitle, that.subtitle) &&
                Objects.equals(details, that.details) &&
                Objects.equals(notes, that.notes) &&
                Objects.equals(imageUrl, that.imageUrl);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items always get the same hash.
        return Objects.hash(recipeId,
                title,
                subtitle,
                details,
                notes,
                notesVisibility,
                rating,
                ratingVisibility,
                imageUrl);
    }
}
