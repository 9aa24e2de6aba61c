/*
 * Lists the movement habilitations of the logged-in user as pairs of source and destination
 * account names. initialize binds the two columns to the accountFromName and accountToName
 * properties. afterSetMainApp runs once setMainApp has supplied the main application; it fetches
 * the habilitations with the session token and loads them into the table. A reply that is not OK
 * goes to handleApiError, and a connection failure shows a dialog and is logged.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.responses.MovementHabilitationsApiResponse;
import ar.com.qualavan.utils.AlertHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * The Habilitations controller.
 *
 */
public class HabilitationsController extends AbstractController {
    @FXML
    private TableView habilitationsTable;
    @FXML
    private TableColumn<MovementHabilitationsApiResponse.MovementHabilitationResponse,String> fromAccountColumn;
    @FXML
    private TableColumn<MovementHabilitationsApiResponse.MovementHabilitationResponse,String> toAccountColumn;

    @FXML
    public void initialize() {
        this.fromAccountColumn.setCellValueFactory(new PropertyValueFactory<>("accountFromName"));
        this.toAccountColumn.setCellValueFactory(new PropertyValueFactory<>("accountToName"));
    }

    @Override
    public void afterSetMainApp() {
        try {
            // This needs the token of a user already set on the main application, so the screen
            // only works after a successful login.
            MovementHabilitationsApiResponse habilitationsResponse = this.getApiConnection().getMovementHabilitations(this.getMainApp().getUser().getToken());

            if (habilitationsResponse.isOk()) {
                ObservableList<MovementHabilitationsApiResponse.MovementHabilitationResponse> data = FXCollections.observableArrayList();

                // Each habilitation is copied into the observable list in the order the response
                // gives it.
                for (int i = 0; i < habilitationsResponse.getHabilitations().size(); i++) {
                    MovementHabilitationsApiResponse.MovementHabilitationResponse habilitation = habilitationsResponse.getHabilitations().get(i);
                    data.add(habilitation);
                }
                this.habilitationsTable.setItems(data);
            } else {
                this.handleApiError(habilitationsResponse);
            }
        } catch (ApiException e) {
            // ApiException means the call itself failed rather than the server replying with an
            // error, so the user gets a generic connection message from the resource bundle and
            // the code is logged.
            AlertHandler.errorMessageAsDialog(this.getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "HabilitationsController.afterSetMainApp {0} - {1}", new Object[] {e.getCode(), e.getMessage()});
        }
    }
}
