/*
 * Starts the alternatives activity with its input serialized as JSON under ".input", and turns the
 * returned ".output" JSON back into an AlternativesResult.
 */
package alternatives;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.shopping.alternatives.ProductAlternativesActivity;

public class AlternativesContract extends ActivityResultContract {
   @Override
   public Intent createIntent(Context context, Object input) {
      return createIntent(context, (AlternativesInput)input);
   }

   public Intent createIntent(Context context, AlternativesInput input) {
      Intent intent = new Intent(context, ProductAlternativesActivity.class);
      intent.putExtra(".input", JsonSerializer.getInstance().getGson().toJson(input));
      return intent;
   }

   @Override
   public AlternativesResult parseResult(int resultCode, Intent intent) {
      // -1 is Activity.RESULT_OK. A cancelled result, or one with no intent, gives null;
      // AlternativesFragment cancels this way when the result has no product.
      if (resultCode == -1 && intent != null) {
         return (AlternativesResult)JsonSerializer.getInstance().getGson().fromJson(intent.getStringExtra(".output"), AlternativesResult.class);
      } else {
         return null;
      }
   }
}
