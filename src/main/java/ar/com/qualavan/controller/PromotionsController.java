/*
 * Fetches the user's promotions with the session token once setMainApp runs and shows each one as
 * a line of text in a list. A reply that is not OK goes to handleApiError, and a connection
 * failure shows a dialog and is logged.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.responses.PromotionsApiResponse;
import ar.com.qualavan.utils.AlertHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

/**
 * The Promotions controller.
 *
 */
public class PromotionsController extends AbstractController {
    @FXML
    private ListView<String> promotionsList;

    @Override
    public void afterSetMainApp() {
        try {
            PromotionsApiResponse promotionsResponse = this.getApiConnection().getPromotions(this.getMainApp().getUser().getToken());

            if (promotionsResponse.isOk()) {
                List<String> strPromotions = new ArrayList<>();
                for (PromotionsApiResponse.PromotionApiResponse promotionResponse : promotionsResponse.getPromotions()) {
                    // Each line joins start date, end date and product, so a promotion with start
                    // A, end B and product P reads "A ~ B : P".
                    strPromotions.add(
                        promotionResponse.getInitDate() + " ~ "
                        + promotionResponse.getEndDate() + " : "
                        + promotionResponse.getProduct());
                }
                // The whole list is replaced at once, so a reply with no promotions leaves it
                // empty.
                this.promotionsList.setItems(FXCollections.observableArrayList(strPromotions));
            } else {
                this.handleApiError(promotionsResponse);
            }
        } catch (ApiException e) {
            AlertHandler.errorMessageAsDialog(this.getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "PromotionsController.afterSetMainApp{0} - {1}", new Object[] {e.getCode(), e.getMessage()});
        }
    }
}
