/*
 * Snapshot of items that ItemsStorage reads and ItemsStream sorts.
 */
package se.melroro.common.backend.items.datamodels;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Items {

    public List<Item> items;

}
