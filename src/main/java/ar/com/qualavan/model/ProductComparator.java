/*
 * Orders product API responses by category id and, within the same category, by product id, so
 * sorting groups products by category.
 */
package ar.com.qualavan.model;

import ar.com.qualavan.api.responses.ProductsApiResponse;

import java.util.Comparator;

public class ProductComparator implements Comparator<ProductsApiResponse.ProductApiResponse> {
         
    @Override
    public int compare(ProductsApiResponse.ProductApiResponse product, ProductsApiResponse.ProductApiResponse anotherProduct) {
    	int categoryIdComparison = product.getCategoryId().compareTo(anotherProduct.getCategoryId());
    	// A tie on category falls back to id, e.g. (cat 1, id 7) comes before (cat 1, id 9), and
    	// both come before any product in cat 2.
    	if (categoryIdComparison == 0) {
    		return product.getId().compareTo(anotherProduct.getId());
    	} else {
    		return categoryIdComparison;
    	}
    }
     
}
