/*
 * Plain data handed to the alternatives screen, carried as JSON by AlternativesContract.
 */
package alternatives;

import java.util.ArrayList;

import cartdata.CartRow;

public class AlternativesInput {
   public int productId;
   public Integer quantity;
   public String unit;
   public String productName;
   public String category;
   public String brand;
   public String query;
   public String barcode;
   public String imageUrl;
   public CartRow filter;
   public ArrayList<Long> facets;
}
