package alternatives;

import se.melroro.common.backend.ServerModels$ProductSearchHit;

/**
 * A null product makes the fragment report a cancelled result.
 */
public class AlternativesResult {
   public ServerModels$ProductSearchHit product;
   public String name;
}
