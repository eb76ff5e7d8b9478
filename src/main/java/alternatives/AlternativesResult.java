/*
 * JSON answer of the alternatives screen; a null product means the user cancelled.
 */
package alternatives;

import se.melroro.common.backend.ServerModels;

public class AlternativesResult {
   public ServerModels.ProductSearchHit product;
   public String name;
}
