/*
 * Builds five products from category/id pairs, sorts them with ProductComparator and checks the
 * result by writing each product as "category/id".
 */
package ar.com.qualavan.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ar.com.qualavan.api.responses.ProductsApiResponse.ProductApiResponse;

import org.junit.jupiter.api.Test;

/** Products are listed by category, then by id inside a category. */
class ProductComparatorTest {

    @Test
    void ordersByCategoryThenId() {
        List<ProductApiResponse> products = new ArrayList<>();
        // The pairs put category 10 after 2 and id 10 after 9, which only a numeric comparison
        // does; text order would be otherwise.
        for (long[] p : new long[][]{{2, 1}, {10, 3}, {1, 10}, {2, 0}, {1, 9}}) {
            ProductApiResponse product = new ProductApiResponse();
            product.setCategoryId(p[0]);
            product.setId(p[1]);
            products.add(product);
        }
        products.sort(new ProductComparator());
        assertEquals(List.of("1/9", "1/10", "2/0", "2/1", "10/3"),
                products.stream().map(p -> p.getCategoryId() + "/" + p.getId()).collect(Collectors.toList()));
    }
}
