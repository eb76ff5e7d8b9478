/*
 * Adapts two plain lists of DiffItem elements for DiffUtil, so a list change can be reported as
 * per-item moves and edits.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class DiffCallback extends DiffUtil.Callback {
    private final List mOldList, mNewList;

    public DiffCallback(List oldList, List newList) {
        this.mOldList = oldList;
        this.mNewList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Same contents means equals on the two items, while identity is decided separately by
        // isSameAs.
        return ((DiffItem) mOldList.get(oldItemPosition)).equals(mNewList.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return ((DiffItem) mOldList.get(oldItemPosition)).isSameAs((DiffItem) mNewList.get(newItemPosition));
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    @Override
    public int getOldListSize() {
        return mOldList.size();
    }
}
