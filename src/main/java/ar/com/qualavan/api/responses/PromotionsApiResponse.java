/*
 * Adds to ClientApiResponse a list of promotions; each PromotionApiResponse is a fixed triple of
 * start date, end date and product, set once by its constructor.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The current promotions, each a product with the dates it runs between.
 */
public class PromotionsApiResponse extends ClientApiResponse {
    /**
     * Starts empty; the setter replaces it with the caller's list.
     */
    private List<PromotionApiResponse> promotions = new ArrayList<>();

    public PromotionsApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public PromotionsApiResponse(String token) {
        super(token);
    }

    public List<PromotionApiResponse> getPromotions() {
        return promotions;
    }

    public void setPromotions(List<PromotionApiResponse> promotions) {
        this.promotions = promotions;
    }

    public static class PromotionApiResponse {
        /**
         * Dates are kept as text, so this class neither parses nor compares them, and an end
         * before the start passes unchecked.
         */
        private String initDate;
        private String endDate;
        /**
         * The product as a plain string, not linked to a ProductApiResponse.
         */
        private String product;

        public PromotionApiResponse(String initDate, String endDate, String product) {
            this.initDate = initDate;
            this.endDate = endDate;
            this.product = product;
        }

        public String getInitDate() {
            return initDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getProduct() {
            return product;
        }
    }
}
