/*
 * Adds to ClientApiResponse a list of products, each a ProductApiResponse filled through setters.
 * The list starts empty and is returned live, and setProducts swaps in the caller's list.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the merchant sells, each with its category and protocol.
 */
public class ProductsApiResponse extends ClientApiResponse {
    private List<ProductApiResponse> products = new ArrayList<>();

    public ProductsApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public ProductsApiResponse(String token) {
        super(token);
    }

    public List<ProductApiResponse> getProducts() {
        return products;
    }

    public void setProducts(List<ProductApiResponse> products) {
        this.products = products;
    }

    /**
     * Each product repeats its category's id and name, so products can be grouped by categoryId
     * alone; all five properties stay null until set.
     */
    public static class ProductApiResponse {
        /**
         * Boxed Long ids, so an unset id is null, never 0.
         */
        private Long id;
        private String name;
        /**
         * Two products with the same categoryId fall in one category; categoryName is not checked
         * against it.
         */
        private Long categoryId;
        private String categoryName;
        private Long protocolId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public Long getProtocolId() {
            return protocolId;
        }

        public void setProtocolId(Long protocolId) {
            this.protocolId = protocolId;
        }
    }
}
