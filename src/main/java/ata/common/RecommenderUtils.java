/*
 * Orders products by ascending recommendedPriority, then returns all of them, the first k, or the
 * single top product.
 */
package ata.common;

import ata.core.models.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecommenderUtils {

	public static class ProductRecommendedPriorityComparator implements Comparator<Product> {
		@Override
		public int compare(Product p1, Product p2) {
			// A lower priority value sorts first. Collections.sort is stable, so equal priorities
			// keep their input order.
			return p1.recommendedPriority > p2.recommendedPriority?1:(p1.recommendedPriority < p2.recommendedPriority?-1:0);
		}
	}
	
	public static List<Product> getAllRecommendedProducts(List<Product> products) {
		return getKRecommendedProducts(products, products.size());
	}
	
	public static List<Product> getKRecommendedProducts(List<Product> products, int k) {
		List<Product> sortedProducts = new ArrayList<Product>(products);
		Collections.sort(sortedProducts, new ProductRecommendedPriorityComparator());
		// The sort works on a new copy, so the caller's list is not reordered. A k larger than the
		// list returns every product. An empty list gives an empty result, so
		// getRecommendedProduct returns null.
		return sortedProducts.subList(0, Math.min(k, sortedProducts.size()));
	}

	public static Product getRecommendedProduct(List<Product> products) {
		List<Product> topProducts = getKRecommendedProducts(products, 1);
		if (topProducts.size() == 0)
			return null;
		return topProducts.get(0);
	}
}
