/*
 * Shows the user's account balances in a two-column table of name and amount. FXML calls
 * initialize to bind each column to the "name" and "amount" properties of a balance row and to
 * give amounts a numeric sort. Then setMainApp triggers afterSetMainApp, which fetches the
 * balances with the session token and fills the table. A reply that is not OK goes to the shared
 * handleApiError, while a connection failure shows a dialog and is logged.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.responses.BalancesApiResponse;
import ar.com.qualavan.utils.AlertHandler;
import ar.com.qualavan.utils.CustomUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * The Balances controller.
 *
 */
public class BalancesController extends AbstractController {
    @FXML
    private TableView balancesTable;
    @FXML
    private TableColumn<BalancesApiResponse.BalanceApiResponse,String> nameColumn;
    @FXML
    private TableColumn<BalancesApiResponse.BalanceApiResponse,String> amountColumn;

    @FXML
    public void initialize() {
        this.nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        this.amountColumn.setCellValueFactory(new PropertyValueFactory<>("amount"));

        // Amounts are strings, so without this comparator the column would sort lexically, putting
        // "100" before "9"; parsing both to BigDecimal sorts them by value.
        this.amountColumn.setComparator((String anAmount, String anotherAmount) -> {
            try {
                BigDecimal comparable1 = CustomUtils.bigDecimalFromStr(anAmount);
                BigDecimal comparable2 = CustomUtils.bigDecimalFromStr(anotherAmount);
                return comparable1.compareTo(comparable2);
            } catch (ParseException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "BalancesController.initialize - {0}", new Object[] {e.getMessage()});
                // An amount that fails to parse compares as equal, so sorting continues and the
                // failure shows only in the log.
                return 0;
            }
        });
    }

    @Override
    public void afterSetMainApp() {
        try {
            // This runs only after setMainApp, because the connection URL and the user's token
            // both come from the main application.
            BalancesApiResponse balancesResponse = this.getApiConnection().getBalances(this.getMainApp().getUser().getToken());

            if (balancesResponse.isOk()) {
                ObservableList<BalancesApiResponse.BalanceApiResponse> data = FXCollections.observableArrayList();

                for (int i = 0; i < balancesResponse.getBalances().size(); i++) {
                    BalancesApiResponse.BalanceApiResponse balance = balancesResponse.getBalances().get(i);
                    data.add(balance);
                }
                this.balancesTable.setItems(data);
            } else {
                // Covers a reply that arrived but is not OK; a session error sends the user back
                // to login.
                this.handleApiError(balancesResponse);
            }
        } catch (ApiException e) {
            AlertHandler.errorMessageAsDialog(this.getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "BalancesController.afterSetMainApp {0} - {1}", new Object[] {e.getCode(), e.getMessage()});
        }
    }
}
