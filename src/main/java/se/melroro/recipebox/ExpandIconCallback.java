/*
 * Resets the save button's icon to ic_expand_to_collapse when an animation ends; the fragment
 * registers it when it shows the content panel.
 */
package se.melroro.recipebox;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

class ExpandIconCallback extends Animatable2.AnimationCallback {
    final RecipeBoxFragment fragment;
    ExpandIconCallback(RecipeBoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Drawable drawable) {
        fragment.binding.saveButton.setIconResource(R.drawable.ic_expand_to_collapse);
    }
}
