/*
 * Fills the store information labels with the merchant's name, CUIT and reseller, fetched with the
 * session token once setMainApp runs. A reply that is not OK goes to handleApiError, which returns
 * to login on a session error. A connection failure shows a dialog and is logged.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.responses.MerchantInfoApiResponse;
import ar.com.qualavan.utils.AlertHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * The store information controller.
 *
 */
public class StoreInformationController extends AbstractController {
    @FXML
    private Label nameLabel;
    @FXML
    private Label cuitLabel;
    @FXML
    private Label resellerLabel;

    @Override
    public void afterSetMainApp() {
        try {
            MerchantInfoApiResponse merchantInfo = this.getApiConnection().getMerchantInfo(this.getMainApp().getUser().getToken());

            if (merchantInfo.isOk()) {
                this.nameLabel.setText(merchantInfo.getName());
                this.cuitLabel.setText(merchantInfo.getCuit());
                // An empty CUIT is shown as a dash, so the field does not look blank.
                if (this.cuitLabel.getText().isEmpty()) {
                    this.cuitLabel.setText("-");
                }
                this.resellerLabel.setText(merchantInfo.getReseller());
            } else {
                this.handleApiError(merchantInfo);
            }
        } catch (ApiException e) {
            AlertHandler.errorMessageAsDialog(this.getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "StoreInformationController.afterSetMainApp {0} - {1}", new Object[] {e.getCode(), e.getMessage()});
        }
    }
}
