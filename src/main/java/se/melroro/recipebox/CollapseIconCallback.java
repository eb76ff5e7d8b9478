/*
 * Resets the save button's icon to ic_collapse_to_expand when an animation ends; the fragment
 * registers it when it hides the content panel.
 */
package se.melroro.recipebox;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

class CollapseIconCallback extends Animatable2.AnimationCallback {
    final RecipeBoxFragment fragment;
    CollapseIconCallback(RecipeBoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Drawable drawable) {
        fragment.binding.saveButton.setIconResource(R.drawable.ic_collapse_to_expand);
    }
}
