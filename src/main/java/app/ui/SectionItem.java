package app.ui;

/**
 * A list row that may be a section row; grid adapters give section rows the full width.
 */
public interface SectionItem {
    boolean isSection();
}
