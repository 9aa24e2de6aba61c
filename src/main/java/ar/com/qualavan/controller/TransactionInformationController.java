/*
 * Looks up a single transaction by its numeric id and shows its id, state, amount, date and
 * description. afterSetMainApp hides the result grid and gives the id field an integer formatter
 * that starts at "0". Each lookup first clears earlier messages and labels and hides the grid, so
 * a failed lookup never leaves an old result on screen. The grid is shown again only for an OK
 * reply.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.responses.TxeInformationApiResponse;
import ar.com.qualavan.utils.AlertHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.util.converter.IntegerStringConverter;

/**
 * The transaction information controller.
 *
 */
public class TransactionInformationController extends AbstractController {
    @FXML
    private GridPane transactionInformationContainer;
    @FXML
    private TextField transactionIdField;
    @FXML
    private Label transactionIdLabel;
    @FXML
    private Label stateLabel;
    @FXML
    private Label amountLabel;
    @FXML
    private Label dateLabel;
    @FXML
    private Label descriptionLabel;

    @Override
    public void afterSetMainApp() {
        this.transactionInformationContainer.setVisible(false);
        // The IntegerStringConverter lets getTransactionInformation turn the text back into an
        // Integer through this same formatter.
        this.transactionIdField.setTextFormatter(new TextFormatter(new IntegerStringConverter()));
        this.transactionIdField.setText("0");
    }

    @FXML
    public void getTransactionInformation() {
        // Messages from the previous lookup are removed first, because addMessageToScreen keeps
        // adding new labels to the top of the screen.
        this.removeMessages();
        this.resetLabels();
        this.transactionInformationContainer.setVisible(false);

        try {
            // An empty field skips the call with no message.
            if (!this.transactionIdField.getText().isEmpty()) {
                // Text that is not an integer makes the converter throw NumberFormatException,
                // handled below; "0042" parses to 42 and is sent as "42".
                Integer transactionId = (Integer) this.transactionIdField.getTextFormatter().getValueConverter().fromString(this.transactionIdField.getText());
                TxeInformationApiResponse transactionInfoResponse = this.getApiConnection().getTxeInformation(this.mainApp.getUser().getToken(), transactionId.toString());

                if (transactionInfoResponse.isOk()) {
                    this.transactionInformationContainer.setVisible(true);
                    this.transactionIdLabel.setText(transactionInfoResponse.getId().toString());
                    this.stateLabel.setText(transactionInfoResponse.getState());
                    this.amountLabel.setText(transactionInfoResponse.getAmount());
                    this.dateLabel.setText(transactionInfoResponse.getDateTime());
                    this.descriptionLabel.setText(transactionInfoResponse.getCustomDescription());
                } else {
                    this.handleApiError(transactionInfoResponse);
                }
            }
        } catch (NumberFormatException e) {
            this.addMessageToScreen(this.mainApp.getResources().getString("transaction_information.messages.invalid_transaction_id"), Alert.AlertType.ERROR);
            // The field is cleared after an invalid id, so the user starts again from an empty
            // entry.
            this.transactionIdField.setText("");
        } catch (ApiException e) {
            AlertHandler.errorMessageAsDialog(this.getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "TransactionInformationController.getTransactionInformation {0} - {1}", new Object[] {e.getCode(), e.getMessage()});
        }
    }

    private void resetLabels() {
        // Each label is set to null so it stays blank until a new OK reply fills it.
        this.transactionIdLabel.setText(null);
        this.stateLabel.setText(null);
        this.amountLabel.setText(null);
        this.dateLabel.setText(null);
        this.descriptionLabel.setText(null);
    }
}
