package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ProductSearchResult {
	/**
	 * A separate count, which may differ from products.size().
	 */
	public int totalHits;
    public List<ServerModels$ProductSearchHit> products;
	public String postalCode;
    public List<ServerModels$ProductSearchFacet> facets;
}
