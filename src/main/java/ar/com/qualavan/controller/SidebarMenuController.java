/*
 * Drives the application's sidebar. It builds the product and query menu from API responses, opens
 * and closes the cashbox and turn through the API, and runs the SUBE operations through the
 * getLg() object, rendering each result as a new center pane. getMenuElements fetches products,
 * tickets and cashbox status, wiring product links to handleProductAction and query links to
 * handleTicketsAction; when the status call succeeds, toggleCashboxLinks shows the links that fit
 * mainApp's cashbox and turn state. The SUBE actions share the getLg() object's state: each call
 * is followed by reading isOk(), getData() and getLastMessage(), and readSubeCard must succeed
 * before any card operation uses "tarjetaId". Operation and close-turn ticket data are saved
 * through LGProperties so the reprint actions can rebuild those tickets later.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.MainApp;
import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.ApiReturnCode;
import ar.com.qualavan.api.responses.CashboxStatusApiResponse;
import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.FirstStepField;
import ar.com.qualavan.api.responses.ProductInformationApiResponse;
import ar.com.qualavan.api.responses.ProductsApiResponse;
import ar.com.qualavan.api.responses.TicketApiResponse;
import ar.com.qualavan.api.responses.TicketsApiResponse;
import ar.com.qualavan.lg.LGException;
import ar.com.qualavan.lg.LGProperties;
import ar.com.qualavan.lg.forms.RollbackChargeCardsCreditFields;
import ar.com.qualavan.model.ProductComparator;
import ar.com.qualavan.utils.AlertHandler;
import ar.com.qualavan.utils.CustomUtils;
import ar.com.qualavan.utils.PrintUtils;
import ar.com.qualavan.utils.SubeUtils;
import ar.com.qualavan.utils.TicketLine;

import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.math.NumberUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Keeps no state of its own beyond the injected sidebar nodes. Cashbox and turn numbers live in
 * mainApp and SUBE state lives in the getLg() object, so every action re-reads them instead of
 * caching anything here.
 */
public class SidebarMenuController extends AbstractController {
    
    /**
     * Injected by FXMLLoader. The cashbox, turn and reprint links are only ever shown or hidden,
     * by toggleCashboxLinks and by the E_010 branch of getMenuElements; their click handlers are
     * bound in the FXML.
     */
    @FXML
    private Hyperlink openCashboxLink;
    @FXML
    private Hyperlink closeCashboxLink;
    @FXML
    private Hyperlink openTurnLink;
    @FXML
    private Hyperlink closeTurnLink;
    /**
     * Both reprint links are shown only while the cashbox and the turn are both open, the same
     * state in which closeTurnLink is the only turn link visible.
     */
    @FXML
    private Hyperlink reprintCloseTurnTicketLink;
    @FXML
    private Hyperlink reprintOperationTicketLink;
    /**
     * Its text alternates between the open-turn and close-turn resources. It stays visible when
     * the other SUBE links are hidden, because every visibility loop over subeLinksContainer skips
     * it.
     */
    @FXML
    private Hyperlink subeTurnLink;
    /**
     * Hidden until setSubeLinks makes it visible and managed; setSubeLinks appends its links here,
     * and the loops over its children treat subeTurnLink separately from the rest.
     */
    @FXML
    private VBox subeLinksContainer;

    @Override
    public void afterSetMainApp()
    {
    }
    
    /**
     * Also serves as the fallback screen for the SUBE flows whenever a card read, a confirmation
     * or a task start fails or is declined.
     */
    @FXML
    public void showMainScreen()
    {
        mainApp.setTitle(null);
        mainApp.switchCenter("MainScreenContent.fxml");
    }
    
    /**
     * Like the other section actions, the title comes from the resource bundle and the center area
     * is swapped to the named FXML view; no API call is made here.
     */
    @FXML
    public void showHabilitationsAction()
    {
        mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.habilitations"));
        mainApp.switchCenter("Habilitations.fxml");
    }
    
    @FXML
    public void showBalancesAction() throws Exception
    {
        mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.balances"));
        mainApp.switchCenter("Balances.fxml");
    }
    
    @FXML
    public void storeInformationAction() throws Exception
    {
        mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.store_information"));
        mainApp.switchCenter("StoreInformation.fxml");
    }
    
    @FXML
    public void showPromotionsAction() throws Exception
    {
        mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.promotions"));
        mainApp.switchCenter("Promotions.fxml");
    }
    
    @FXML
    public void showTransactionInformationAction() throws Exception
    {
        mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.transaction_information"));
        mainApp.switchCenter("TransactionInformation.fxml");
    }
    
    /**
     * One handler serves both directions: the request is chosen from mainApp's current cashbox
     * state, and a non-empty response message is taken as the new cashbox number.
     */
    @FXML
    public void toggleCashboxAction()
    {
        try {
            ClientApiResponse response;
            if (mainApp.isCashboxOpen()) {
                response = getApiConnection().cashboxClose(mainApp.getUser().getToken());
            } else {
                response = getApiConnection().cashboxOpen(mainApp.getUser().getToken());
            }
            if (response.isOk()) {
                // A non-empty message is parsed as the number, e.g. "3" stores cashbox 3; a null
                // or empty message stores null.
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    mainApp.setCashboxNumber(Integer.parseInt(response.getMessage()));
                } else {
                    mainApp.setCashboxNumber(null);
                }
                // The links are refreshed only after an ok response, so a rejected request leaves
                // the sidebar as it was and the API's error goes through handleApiError.
                toggleCashboxLinks();
            } else {
                handleApiError(response);
            }
        } catch(ApiException ex) {
            // An ApiException means the request itself failed, so a generic connection error is
            // shown instead of an API message and nothing in mainApp changes.
            AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
        }
    }
    
    /**
     * Mirrors toggleCashboxAction for the turn: the direction follows mainApp.isTurnOpen() and the
     * response message becomes the turn number.
     */
    @FXML
    public void toggleTurnAction()
    {
        try {
            ClientApiResponse response;
            if (mainApp.isTurnOpen()) {
                response = getApiConnection().turnClose(mainApp.getUser().getToken());
            } else {
                response = getApiConnection().turnOpen(mainApp.getUser().getToken());
            }
            if (response.isOk()) {
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    mainApp.setTurnNumber(Integer.parseInt(response.getMessage()));
                } else {
                    mainApp.setTurnNumber(null);
                }
                // toggleCashboxLinks also decides the turn and reprint links, so the same refresh
                // serves both toggle actions.
                toggleCashboxLinks();
            } else {
                handleApiError(response);
            }
        } catch(ApiException ex) {
            AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
        }
    }
    
    /**
     * Rebuilds the close-turn ticket from the data showCloseTurnScreen saved through LGProperties,
     * previews it as labels and offers a button that prints those same lines.
     */
    @FXML
    public void toggleReprintCloseTurnAction()
    {
        final FlowPane pane = new FlowPane(Orientation.VERTICAL);
        pane.getStyleClass().add("products-dynamic-pane");
        
        final VBox infoContainer = new VBox();
        infoContainer.getStyleClass().add("ticket-line-container");

        try {
            // Built with true here, while showCloseTurnScreen builds from live getLg() data with
            // false. An empty list is reported as a not-found dialog and the current screen stays.
            List<TicketLine> ticketLines = SubeUtils.generarTicketCierre(LGProperties.getCloseTurnTicketData(), true);
            if (ticketLines.isEmpty()) {
                AlertHandler.errorMessageAsDialog(mainApp.getResources().getString("sidebar_menu.sube.reprint_close_turn_ticket_not_found")).showAndWait();
            } else {
                for (TicketLine ticketLine : ticketLines) {
                    infoContainer.getChildren().add(new Label(ticketLine.toString()));
                }
                pane.getChildren().add(infoContainer);
                Button reprint = new Button(mainApp.getResources().getString("sidebar_menu.sube.reprint_close_turn_ticket"));
                reprint.getStyleClass().add("button-lg");
                // The handler captures ticketLines, so each press prints the preview built when
                // this screen opened, not any data saved afterwards.
                reprint.setOnAction((ActionEvent closeEvent) -> {
                    PrintUtils print = new PrintUtils();
                    try {
                        print.printLines(ticketLines);
                    } catch(PrinterException e) {
                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.printer_error")).showAndWait();
                    }
                });

                final HBox buttonContainer = new HBox();
                buttonContainer.setStyle("-fx-alignment: center-right;");
                buttonContainer.getChildren().addAll(reprint);

                pane.getChildren().add(buttonContainer);
                
                // The center is replaced only when there are lines to show.
                getMainApp().switchCenter(pane);
            }
        } catch(LGException ex) {
            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
        }
    }
    
    /**
     * Same preview-and-reprint flow for the last operation ticket, which the charge and rollback
     * flows save after a successful task and toggleSubeTurnLink deletes after a successful turn
     * close.
     */
    @FXML
    public void toggleReprintOperationTicketAction() throws ApiException 
    {
        final FlowPane pane = new FlowPane(Orientation.VERTICAL);
        pane.getStyleClass().add("products-dynamic-pane");
        
        final VBox infoContainer = new VBox();
        infoContainer.getStyleClass().add("ticket-line-container");

        List<TicketLine> ticketLines;
        try {
            // Built with true here and with false in the live operation flows that first produce
            // the ticket.
            ticketLines = SubeUtils.generarTicket(LGProperties.getLastTicketData(), true);
        } catch(LGException e) {
            AlertHandler.errorMessageAsDialog(e.getMessage()).showAndWait();
            // Returning here keeps ticketLines definitely assigned below and effectively final,
            // which the reprint lambda needs to capture it.
            return;
        }
        
        if (ticketLines.isEmpty()) {
            AlertHandler.errorMessageAsDialog(mainApp.getResources().getString("sidebar_menu.sube.reprint_operation_ticket_not_found")).showAndWait();
        } else {
            for (TicketLine ticketLine : ticketLines) {
                infoContainer.getChildren().add(new Label(ticketLine.toString()));
            }
            pane.getChildren().add(infoContainer);
            Button reprint = new Button(mainApp.getResources().getString("sidebar_menu.sube.reprint_operation_ticket"));
            reprint.getStyleClass().add("button-lg");
            reprint.setOnAction((ActionEvent closeEvent) -> {
                PrintUtils printer = new PrintUtils();
                try {
                    printer.printLines(ticketLines);
                } catch(PrinterException e) {
                    AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.printer_error")).showAndWait();
                }
            });

            final HBox buttonContainer = new HBox();
            buttonContainer.setStyle("-fx-alignment: center-right;");
            buttonContainer.getChildren().addAll(reprint);

            pane.getChildren().add(buttonContainer);
            
            getMainApp().switchCenter(pane);
        }
    }
    
    @FXML
    public void exitAction()
    {
        // Goes back to the login screen without any API call, so cashbox and turn are left in
        // whatever state they are.
        mainApp.showLogin();
    }
    
    /**
     * Reads a card through the getLg() object and, when retry is true, keeps offering another
     * attempt until a read yields "tarjetaId" or the user declines. Callers rely on a true result
     * to find "tarjetaId" and the other card values in getData(); every call in this class passes
     * true.
     */
    private boolean readSubeCard(boolean retry)
    {
        boolean success = false;
        
        try {
            boolean keepTrying = true;
            // The result of readCard goes through processSubeResponse; everything checked
            // afterwards is read back through isOk(), getData() and getLastMessage().
            mainApp.getLg().processSubeResponse(mainApp.getLg().readCard());
            if (retry) {
                // Trace: first read fails, user presses OK, second read has "tarjetaId", so the
                // loop ends and success becomes true. If the user cancels instead, keepTrying
                // turns false, the next pass breaks with the failed state kept, and false is
                // returned.
                while (!mainApp.getLg().isOk() || !mainApp.getLg().getData().containsKey("tarjetaId")) {
                    if (!keepTrying) {
                        break;
                    }
                    Alert alert = AlertHandler.confirmation(mainApp.getLg().getLastMessage());
                    Optional<ButtonType> buttonResult = alert.showAndWait();
                    // A dialog closed without pressing a button gives an empty Optional, which
                    // counts as declining.
                    keepTrying = buttonResult.isPresent() && buttonResult.get().equals(ButtonType.OK);
                    if (keepTrying) {
                        mainApp.getLg().processSubeResponse(mainApp.getLg().readCard());
                    }
                }
            } else {
                AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage());
            }
            // The result needs the reader's ok state after the last attempt and a "tarjetaId".
            if (getMainApp().getLg().isOk() && getMainApp().getLg().getData().containsKey("tarjetaId")) {
                success = true;
            }
        } catch (LGException ex) {
            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
        } catch (ApiException ex) {
            // The code name is the fallback message; when the exception has parameters, the first
            // one is used instead.
            String message = ex.getCode().toString();
            if (ex.getParameters().size() > 0) {
                message = ex.getParameters().get(0);
            }
            AlertHandler.errorMessageAsDialog(message).showAndWait();
        }
        return success;
    }
    
    /**
     * Opens the form for one product. Its first-step fields come from the product information
     * cached in mainApp under the product's protocol id; a null entry leaves the current screen
     * with only the title changed. For the SUBE protocol the submit charges a card through the
     * getLg() tasks instead of calling txe.
     */
    private void handleProductAction(ProductsApiResponse.ProductApiResponse productResponse)
    {
        // The title is set before the lookup, so it changes even when no product information is
        // found.
        getMainApp().setTitle(productResponse.getName());
        ProductInformationApiResponse productInfoResponse = mainApp.getProductInformation(productResponse.getProtocolId());
        if (productInfoResponse != null) {
            boolean showForm = true;
            
            if (productInfoResponse.isOk()) {
                // A SUBE product needs an open turn on the getLg() side; the user can open it from
                // here or is sent back to the main screen.
                if (productInfoResponse.getProtocolId() == MainApp.SUBE_PROTOCOL && !mainApp.getLg().isTurnOpen()) {
                    Optional<ButtonType> buttonResponse = AlertHandler.confirmation(mainApp.getResources().getString("sidebar_menu.sube.ask_open_turn")).showAndWait();
                    if (buttonResponse.isPresent() && buttonResponse.get().equals(ButtonType.OK)) {
                        toggleSubeTurnLink();
                        // showForm is read right after toggleSubeTurnLink returns, so the form
                        // opens only if isTurnOpen() already reports true at that moment.
                        showForm = mainApp.getLg().isTurnOpen();
                    } else {
                        showForm = false;
                    }
                }
                if (!showForm) {
                    showMainScreen();
                } else {
                    // The pane is built top to bottom: optional image, fields, then the submit
                    // button; a successful charge later swaps the fields and button for the ticket
                    // lines.
                    final FlowPane pane = new FlowPane(Orientation.VERTICAL);
                    pane.getStyleClass().add("products-dynamic-pane");

                    final HBox fieldsContainer = new HBox();
                    fieldsContainer.getStyleClass().add("ticket-fields-container");

                    final HBox buttonContainer = new HBox();

                    // Declared here so the submit handler lambda below can capture it
                    final VBox infoContainer = new VBox();
                    infoContainer.getStyleClass().add("ticket-line-container");

                    EventHandler<ActionEvent> submitEventHandler
                            = (ActionEvent event) -> {
                                // Each submit starts clean: old messages are removed and any
                                // ticket shown by a previous charge is taken off the pane before
                                // the form is read.
                                removeMessages();

                                infoContainer.getChildren().clear();
                                pane.getChildren().remove(infoContainer);

                                // extractFormData returns the values under "dataFields" and the
                                // names of empty fields under "emptyFields"; both unchecked casts
                                // depend on that layout.
                                Map<String, Object> formData = CustomUtils.extractFormData(fieldsContainer);
                                @SuppressWarnings("unchecked")
                                Map<String, String> parameters = (Map<String, String>) formData.get("dataFields");
                                @SuppressWarnings("unchecked")
                                List<String> emptyFieldsName = (List<String>) formData.get("emptyFields");

                                // The SUBE branch only checks the amount; the empty-field list is
                                // consulted only in the txe branch below.
                                if (mainApp.lgIsSet() && productInfoResponse.getProtocolId() == MainApp.SUBE_PROTOCOL) {
                                    // A non-numeric amount counts as zero.
                                    if (parameters.containsKey("amount") && NumberUtils.toDouble(parameters.get("amount")) != 0.0) {
                                        // Reached only with a non-zero amount, e.g. "150" gives
                                        // 150.0; "0" or "abc" give 0.0 and end in the else branch.
                                        // A failed or declined card read abandons the form for the
                                        // main screen.
                                        boolean res = readSubeCard(true);
                                        if (!res) {
                                            showMainScreen();
                                            return;
                                        }

                                        // The hidden card and balance parameters are filled from
                                        // the card just read, so the user never types them;
                                        // "saldo" goes through CustomUtils.format first.
                                        parameters.put("card", (String) mainApp.getLg().getData().get("tarjetaId"));
                                        parameters.put("balance", CustomUtils.format((Double) mainApp.getLg().getData().get("saldo")));

                                        try {
                                            // The charge starts only inside the end notification
                                            // of taskCheckNews and only if that task left isOk()
                                            // true, which makes the two tasks run one after the
                                            // other.
                                            mainApp.getLg().taskCheckNews().addTaskEndNotification(newsResult -> {
                                                if (mainApp.getLg().isOk()) {
                                                    try {
                                                        mainApp.getLg().taskChargeCardsCredit((String) mainApp.getLg().getData().get("tarjetaId"), Double.parseDouble(parameters.get("amount"))).addTaskEndNotification(chargeResult -> {
                                                            if (mainApp.getLg().isOk()) {
                                                                addMessageToScreen(mainApp.getLg().getLastMessage());

                                                                // The ticket data is the map getData() returns, with
                                                                // the operation name and SubeUtils.OP_CARGA added
                                                                // before generarTicket builds the lines.
                                                                Map<String, Object> data = mainApp.getLg().getData();
                                                                data.put("operacion", getMainApp().getResources().getString("main_app.ticket.operations.charge_cards_credit"));
                                                                data.put("codigoOperacion", SubeUtils.OP_CARGA);

                                                                List<TicketLine> ticketLines = SubeUtils.generarTicket(data, false);
                                                                // For a non-null ticket the result replaces the
                                                                // form: lines are printed, shown, and the fields and
                                                                // button are removed, so this pane offers no second
                                                                // submit for the same charge.
                                                                if (ticketLines != null) {
                                                                    PrintUtils printUtils = new PrintUtils();
                                                                    try {
                                                                        // A printer failure only shows a dialog; the ticket
                                                                        // is still displayed and saved for reprinting.
                                                                        printUtils.printLines(ticketLines);
                                                                    } catch(PrinterException e) {
                                                                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.printer_error")).showAndWait();
                                                                    }

                                                                    for (TicketLine line : ticketLines) {
                                                                        infoContainer.getChildren().add(new Label(line.toString()));
                                                                    }

                                                                    pane.getChildren().remove(fieldsContainer);
                                                                    pane.getChildren().remove(buttonContainer);
                                                                    pane.getChildren().add(infoContainer);

                                                                    try {
                                                                        // Saved so toggleReprintOperationTicketAction can
                                                                        // rebuild this ticket; a save failure is reported
                                                                        // but does not undo the charge.
                                                                        LGProperties.saveLastTicketData(data);
                                                                    } catch(LGException ex) {
                                                                        AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                                                                    }
                                                                }
                                                            } else {
                                                                AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage()).showAndWait();
                                                            }
                                                        });
                                                    } catch(LGException ex) {
                                                        AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                                                    } catch(ApiException ex) {
                                                        ex.printStackTrace();
                                                        // As in readSubeCard, the first exception parameter,
                                                        // when present, replaces the code name as the
                                                        // message.
                                                        String message = ex.getCode().toString();
                                                        if (ex.getParameters().size() > 0) {
                                                            message = ex.getParameters().get(0);
                                                        }
                                                        AlertHandler.errorMessageAsDialog(message).showAndWait();
                                                    }
                                                } else {
                                                    // Reached when taskCheckNews ended without isOk();
                                                    // the charge task is never started.
                                                    AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage()).showAndWait();
                                                }
                                            });
                                        } catch(LGException ex) {
                                            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                                        } catch(ApiException ex) {
                                            ex.printStackTrace();
                                            String message = ex.getCode().toString();
                                            if (ex.getParameters().size() > 0) {
                                                message = ex.getParameters().get(0);
                                            }
                                            AlertHandler.errorMessageAsDialog(message).showAndWait();
                                        }
                                    } else {
                                        // Reports the missing amount with a fixed " : saldo."
                                        // suffix rather than the list of empty fields.
                                        addMessageToScreen(mainApp.getResources().getString("main_app.messages.empty_fields") + " : saldo.", Alert.AlertType.ERROR);
                                    }
                                } else {
                                    // Outside SUBE, any empty field blocks the request and every
                                    // empty field name is listed, e.g. two empty fields are joined
                                    // as "first, second" after the message.
                                    if (!emptyFieldsName.isEmpty()) {
                                        String message = mainApp.getResources().getString("main_app.messages.empty_fields") + " : " + String.join(", ", emptyFieldsName);
                                        addMessageToScreen(message, Alert.AlertType.ERROR);
                                    } else {
                                        try {
                                            // txe receives the product id as a string, a fixed 1
                                            // and the form parameters; an ok response's message is
                                            // shown as information on screen.
                                            ClientApiResponse txeResponse = getApiConnection().txe(mainApp.getToken(), productResponse.getId().toString(), 1, parameters);
                                            if (txeResponse.isOk()) {
                                                addMessageToScreen(txeResponse.getMessage(), Alert.AlertType.INFORMATION);
                                            } else {
                                                handleApiError(txeResponse);
                                            }
                                        } catch(ApiException ex) {
                                            AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
                                        }
                                    }
                                }
                            };

                    // Fields are ordered by position before the controls are built, so the layout
                    // follows the API's positions rather than the list order.
                    productInfoResponse.getFirstStepFields().sort(Comparator.comparing(FirstStepField::getPosition));
                    int fieldAddOrder = 0;
                    // focused starts true, so the first field gets false; after that a writable
                    // field gets true only when the previous one got false. Three writable fields
                    // give false, true, false.
                    boolean focused = true;
                    for (FirstStepField field : productInfoResponse.getFirstStepFields()) {
                        focused = !focused && field.isWritable();
                        Control inputField = getFieldControl(field, focused, submitEventHandler);
                        inputField.getStyleClass().add("input-field-lg");

                        Label label = new Label(field.getName());
                        label.setLabelFor(inputField);

                        // With the getLg() object set, the card and balance fields stay in the
                        // form but are hidden and take no layout space, since the submit handler
                        // fills those parameters from the card read. The TextField casts assume
                        // getFieldControl builds a TextField for these codes.
                        if (mainApp.lgIsSet()) {
                            if (field.getCode().equals("card")) {
                                inputField.setDisable(true);
                                inputField.setVisible(false);
                                inputField.setManaged(false);
                                ((TextField) inputField).setEditable(false);
                                label.setVisible(false);
                                label.setManaged(false);
                            } else if (field.getCode().equals("balance")) {
                                inputField.setDisable(true);
                                inputField.setVisible(false);
                                inputField.setManaged(false);
                                ((TextField) inputField).setEditable(false);
                                label.setVisible(false);
                                label.setManaged(false);
                            }
                        }

                        VBox vbox = new VBox();
                        vbox.getChildren().addAll(label, inputField);
                        fieldsContainer.getChildren().add(fieldAddOrder++, vbox);
                    }

                    Button submit = new Button(mainApp.getResources().getString("main_app.submit"));
                    submit.getStyleClass().add("button-lg");
                    submit.setOnAction(submitEventHandler);

                    // The product image is optional; without one the pane starts with the fields.
                    ImageView imageView = mainApp.getProductImage(productResponse.getId());
                    if (imageView != null) {
                        final HBox imageViewPane = new HBox();
                        imageViewPane.setStyle("-fx-alignment: center;");
                        imageViewPane.getChildren().add(imageView);

                        pane.getChildren().add(imageViewPane);
                    }

                    pane.getChildren().add(fieldsContainer);

                    buttonContainer.setStyle("-fx-alignment: center-right;");
                    buttonContainer.getChildren().addAll(submit);

                    pane.getChildren().add(buttonContainer);

                    getMainApp().switchCenter(pane);
                }
            } else {
                // An info response that is not ok goes to handleApiError and no form is built.
                handleApiError(productInfoResponse);
            }
        }
    }
    
    /**
     * Shows one query. With fields it builds a form whose submit requests the ticket lines and
     * appends them below; without fields it requests the ticket at once with no parameters.
     */
    private void handleTicketsAction(TicketsApiResponse.TicketsApiResponseItem ticketItemResponse)
    {
        final VBox ticketLinesContainer = new VBox();
        ticketLinesContainer.getStyleClass().add("ticket-line-container");

        final FlowPane pane = new FlowPane(Orientation.VERTICAL);
        pane.getStyleClass().add("tickets-dynamic-pane");

        getMainApp().setTitle(ticketItemResponse.getName());

        if (!ticketItemResponse.getFields().isEmpty()) {
            // Fields are sorted by position so controls appear in the API's order.
            ticketItemResponse.getFields().sort(Comparator.comparing(FirstStepField::getPosition));

            final VBox fieldsContainer = new VBox();
            fieldsContainer.getStyleClass().add("ticket-fields-container");

            // Each submit with all fields filled appends a new result HBox, while
            // ticketLinesContainer is reused and its lines replaced through setAll. JavaFX moves a
            // node to its newest parent, so the lines appear under the latest result box only.
            EventHandler<ActionEvent> submitEventHandler = (ActionEvent event) -> {
                Map<String, Object> formData = CustomUtils.extractFormData(fieldsContainer);
                @SuppressWarnings("unchecked")
                Map<String, String> parameters = (Map<String, String>) formData.get("dataFields");
                @SuppressWarnings("unchecked")
                List<String> emptyFieldsName = (List<String>) formData.get("emptyFields");
                // lines stays empty after an error response or exception, so the container is then
                // cleared rather than left holding earlier lines.
                List<Label> lines = new ArrayList<>();
                if (emptyFieldsName.isEmpty()) {
                    try {
                        TicketApiResponse ticketResponse = getApiConnection().ticket(mainApp.getToken(), ticketItemResponse.getCode(), parameters);

                        if (ticketResponse.isOk()) {
                            removeMessages();

                            for (String line : ticketResponse.getLines()) {
                                lines.add(new Label(line));
                            }
                        } else {
                            handleApiError(ticketResponse);
                        }
                    } catch(ApiException ex) {
                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.handleTicketsAction {0} - {1}", new Object[]{ex.getCode(), ex.getMessage()});
                    }

                    ticketLinesContainer.getChildren().setAll(lines);

                    final HBox resultPane = new HBox();
                    resultPane.getChildren().addAll(ticketLinesContainer);
                    resultPane.setStyle("-fx-alignment: center;");

                    pane.getChildren().add(resultPane);
                } else {
                    String message = mainApp.getResources().getString("main_app.messages.empty_fields") + " : " + String.join(", ", emptyFieldsName);
                    addMessageToScreen(message, Alert.AlertType.ERROR);
                }
            };

            // focused starts false here, so the first writable field gets true; three writable
            // fields give true, false, true.
            boolean focused = false;
            for (FirstStepField field : ticketItemResponse.getFields()) {
                focused = !focused && field.isWritable();
                Control inputField = getFieldControl(field, focused, submitEventHandler);
                inputField.getStyleClass().add("input-field-lg");

                Label label = new Label(field.getName());
                label.setLabelFor(inputField);

                VBox fieldContainer = new VBox();
                fieldContainer.setStyle("-fx-pref-width: 300;");
                fieldContainer.getChildren().addAll(label, inputField);

                fieldsContainer.getChildren().add(fieldContainer);
            }

            final Button submit = new Button(mainApp.getResources().getString("main_app.submit"));
            submit.getStyleClass().add("button-lg");
            submit.setOnAction(submitEventHandler);

            pane.setPrefWidth(pane.getWidth());
            pane.getChildren().add(fieldsContainer);

            final HBox buttonContainer = new HBox();
            buttonContainer.setStyle("-fx-alignment: center-right;");
            buttonContainer.getChildren().addAll(submit);

            pane.getChildren().add(buttonContainer);
            getMainApp().switchCenter(pane);
        } else {
            List<Label> lines = new ArrayList<>();
            try {
                // An empty LinkedHashMap stands for no parameters; the ticket is fetched as soon
                // as the link is clicked.
                TicketApiResponse ticketResponse = getApiConnection().ticket(mainApp.getToken(), ticketItemResponse.getCode(), new LinkedHashMap<>());

                if (ticketResponse.isOk()) {
                    removeMessages();

                    for (String line : ticketResponse.getLines()) {
                        lines.add(new Label(line));
                    }

                    ticketLinesContainer.getChildren().setAll(lines);

                    pane.getChildren().addAll(ticketLinesContainer);
                    pane.setStyle("-fx-alignment: center;");

                    getMainApp().switchCenter(pane);
                } else {
                    // On an error response the empty pane still replaces the center before
                    // handleApiError runs.
                    getMainApp().switchCenter(pane);
                    handleApiError(ticketResponse);
                }
            } catch(ApiException ex) {
                // On a connection failure the center is not switched, so the previous screen
                // stays.
                AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.handleTicketsAction {0} - {1}", new Object[]{ex.getCode(), ex.getMessage()});
            }
        }
    }
    
    /**
     * Reveals the SUBE container and appends four links, named by the keys
     * rollback_charge_cards_credit, check_cards_credit, consult_lg_credit and charge_lg_credit.
     * Each call appends four new links. It ends by setting subeTurnLink's text and showing the
     * other children only when the turn is open.
     */
    public void setSubeLinks()
    {
        subeLinksContainer.setManaged(true);
        subeLinksContainer.setVisible(true);

        Hyperlink link = new Hyperlink(mainApp.getResources().getString("sidebar_menu.sube.rollback_charge_cards_credit"));
        link.setFocusTraversable(false);
        // Opens a form built from RollbackChargeCardsCreditFields; its submit reads a card and
        // runs taskRollbackChargeCardsCredit for the entered amount.
        link.setOnAction((ActionEvent event) -> {
            mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.sube.rollback_charge_cards_credit"));
            
            final FlowPane pane = new FlowPane(Orientation.VERTICAL);
            pane.getStyleClass().add("products-dynamic-pane");

            final HBox fieldsContainer = new HBox();
            fieldsContainer.getStyleClass().add("ticket-fields-container");

            final HBox buttonContainer = new HBox();

            // Only the amount is validated here; the empty-field list from extractFormData is not
            // consulted.
            EventHandler<ActionEvent> submitEventHandler = (ActionEvent submitEvent) -> {
                Map<String, Object> formData = CustomUtils.extractFormData(fieldsContainer);
                @SuppressWarnings("unchecked")
                Map<String, String> parameters = (Map<String, String>) formData.get("dataFields");
                
                // A missing, zero or non-numeric amount is rejected before the card is read.
                if (!parameters.containsKey("amount") || NumberUtils.toDouble(parameters.get("amount")) == 0.0) {
                    addMessageToScreen(mainApp.getResources().getString("main_app.messages.empty_fields") + " : saldo.", Alert.AlertType.ERROR);
                } else {
                    try {
                        // Messages are cleared before the card read, so a failed read leaves only
                        // its own dialog.
                        removeMessages();
                        boolean res = readSubeCard(true);
                        if (!res) {
                            showMainScreen();
                            return;
                        }
                        String tarjetaId = (String) mainApp.getLg().getData().get("tarjetaId");
                        // The rollback also passes the card's "contadorTransacciones" from the
                        // same read; the Integer cast requires getData() to hold it as an Integer.
                        mainApp.getLg().taskRollbackChargeCardsCredit(tarjetaId, Double.parseDouble(parameters.get("amount")), (Integer) mainApp.getLg().getData().get("contadorTransacciones")).addTaskEndNotification(taskResult -> {
                            if (mainApp.getLg().isOk()) {
                                AlertHandler.errorMessageAsLabel(mainApp.getLg().getLastMessage());
                                
                                Map<String, Object> data = mainApp.getLg().getData();
                                data.put("operacion", getMainApp().getResources().getString("main_app.ticket.operations.rollback_charge_cards_credit"));
                                // OP_ANULACION marks the ticket as a rollback; printing, display
                                // and saving as the last ticket follow the charge flow in
                                // handleProductAction.
                                data.put("codigoOperacion", SubeUtils.OP_ANULACION);
                                        
                                List<TicketLine> ticketLines = SubeUtils.generarTicket(data, false);
                                // Here an empty list, not null, skips printing, display and
                                // saving.
                                if (!ticketLines.isEmpty()) {
                                    PrintUtils printUtils = new PrintUtils();
                                    try {
                                        printUtils.printLines(ticketLines);
                                    } catch(PrinterException e) {
                                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.printer_error")).showAndWait();
                                    }

                                    VBox infoContainer = new VBox();
                                    infoContainer.getStyleClass().add("ticket-line-container");
                                    
                                    for (TicketLine ticketLine : ticketLines) {
                                        infoContainer.getChildren().add(new Label(ticketLine.toString()));
                                    }

                                    pane.getChildren().remove(fieldsContainer);
                                    pane.getChildren().remove(buttonContainer);
                                    pane.getChildren().add(infoContainer);

                                    try {
                                        LGProperties.saveLastTicketData(data);
                                    } catch(LGException ex) {
                                        AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                                    }
                                }
                            } else {
                                AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage()).showAndWait();
                            }
                        });
                    } catch(LGException ex) {
                        AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                    } catch(ApiException ex) {
                        String message = ex.getCode().toString();
                        if (ex.getParameters().size() > 0) {
                            message = ex.getParameters().get(0);
                        }
                        AlertHandler.errorMessageAsDialog(message).showAndWait();
                    }
                }
            };

            // The fields are sorted by position before their controls are built, as in the product
            // form.
            List<FirstStepField> fields = RollbackChargeCardsCreditFields.getFields();
            fields.sort(Comparator.comparing(FirstStepField::getPosition));
            
            // Same alternating focus rule as handleTicketsAction: the first writable field gets
            // true.
            boolean focused = false;
            for (FirstStepField field : fields) {
                focused = !focused && field.isWritable();
                Control inputField = getFieldControl(field, focused, submitEventHandler);
                inputField.getStyleClass().add("input-field-lg");

                Label label = new Label(field.getName());
                label.setLabelFor(inputField);

                // The card field is hidden and takes no space, because the rollback uses the
                // "tarjetaId" from the read at submit time; it stays enabled.
                if (field.getCode().equals("card")) {
                    inputField.setVisible(false);
                    inputField.setManaged(false);
                    inputField.setDisable(false);
                    label.setVisible(false);
                    label.setManaged(false);
                }

                VBox vbox = new VBox();
                vbox.getChildren().addAll(label, inputField);
                fieldsContainer.getChildren().add(vbox);
            }

            Button submit = new Button(mainApp.getResources().getString("main_app.submit"));
            submit.getStyleClass().add("button-lg");
            submit.setOnAction(submitEventHandler);
            
            // The image is looked up with the SUBE product id and shown only when mainApp has one.
            ImageView imageView = mainApp.getProductImage(MainApp.SUBE_ID.longValue());
            if (imageView != null) {
                final HBox imageViewPane = new HBox();
                imageViewPane.setStyle("-fx-alignment: center;");
                imageViewPane.getChildren().add(imageView);
                
                pane.getChildren().add(imageViewPane);
            }
            
            pane.getChildren().add(fieldsContainer);

            buttonContainer.setStyle("-fx-alignment: center-right;");
            buttonContainer.getChildren().addAll(submit);

            pane.getChildren().add(buttonContainer);

            getMainApp().switchCenter(pane);
        });
        subeLinksContainer.getChildren().add(link);

        link = new Hyperlink(mainApp.getResources().getString("sidebar_menu.sube.check_cards_credit"));
        link.setFocusTraversable(false);
        // Reads a card at click time without a form; on success it builds an OP_CONSULTA ticket,
        // prints it and shows it. This ticket is not saved as the last ticket, so a reprint keeps
        // the previous operation.
        link.setOnAction((ActionEvent event) -> {
            mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.sube.check_cards_credit"));
            
            final FlowPane pane = new FlowPane(Orientation.VERTICAL);
            pane.getStyleClass().add("tickets-dynamic-pane");

            final VBox infoContainer = new VBox();
            infoContainer.getStyleClass().add("ticket-line-container");

            boolean res = readSubeCard(true);
            if (res) {
                ImageView imageView = mainApp.getProductImage(MainApp.SUBE_ID.longValue());
                if (imageView != null) {
                    final HBox imageViewPane = new HBox();
                    imageViewPane.setStyle("-fx-alignment: center;");
                    imageViewPane.getChildren().add(imageView);

                    pane.getChildren().add(imageViewPane);
                }

                Map<String, Object> ticketParams = mainApp.getLg().getData();
                ticketParams.put("operacion", mainApp.getResources().getString("main_app.ticket.operations.read_card"));
                ticketParams.put("codigoOperacion", SubeUtils.OP_CONSULTA);

                List<TicketLine> ticketLines = SubeUtils.generarTicket(ticketParams, false);
                // An empty ticket list shows a fixed dialog, is logged, and leaves the current
                // screen in place.
                if (ticketLines.isEmpty()) {
                    AlertHandler.errorMessageAsDialog("Ticket no generado.").showAndWait();
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.setSubeLinks.checkCardsCredit: Ticket no generado.");
                    return;
                } else {
                    for (TicketLine ticketLine : ticketLines) {
                        infoContainer.getChildren().add(new Label(ticketLine.toString()));
                    }
                    PrintUtils print = new PrintUtils();
                    try {
                        print.printLines(ticketLines);
                    } catch(PrinterException e) {
                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.printer_error")).showAndWait();
                    }

                    // The pane keeps tickets-dynamic-pane and also gets products-dynamic-pane
                    // before it is shown.
                    pane.getStyleClass().add("products-dynamic-pane");
                    pane.getChildren().add(infoContainer);

                    getMainApp().switchCenter(pane);
                    mainApp.switchCenter(pane);
                }
            } else {
                showMainScreen();
            }
        });
        subeLinksContainer.getChildren().add(link);

        link = new Hyperlink(mainApp.getResources().getString("sidebar_menu.sube.consult_lg_credit"));
        link.setFocusTraversable(false);
        // Queries credit through consultLgCredit with no card read; on success only the formatted
        // "saldo" is shown.
        link.setOnAction((ActionEvent event) -> {
            mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.sube.consult_lg_credit"));

            try {
                mainApp.getLg().processSubeResponse(mainApp.getLg().consultLgCredit());
                if (mainApp.getLg().isOk()) {
                    final FlowPane pane = new FlowPane(Orientation.VERTICAL);
                    pane.getStyleClass().add("tickets-dynamic-pane");

                    final VBox infoContainer = new VBox();
                    infoContainer.getStyleClass().add("ticket-line-container");

                    ImageView imageView = mainApp.getProductImage(MainApp.SUBE_ID.longValue());
                    if (imageView != null) {
                        final HBox imageViewPane = new HBox();
                        imageViewPane.setStyle("-fx-alignment: center;");
                        imageViewPane.getChildren().add(imageView);

                        pane.getChildren().add(imageViewPane);
                    }

                    if (mainApp.getLg().isOk()) {
                        Label label = new Label();
                        label.setText(CustomUtils.format((Double) mainApp.getLg().getData().get("saldo")));

                        infoContainer.getChildren().add(label);
                        pane.getChildren().add(infoContainer);

                        getMainApp().switchCenter(pane);
                    } else {
                        AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage());
                    }
                } else {
                    // A response that is not ok returns to the main screen without a dialog.
                    showMainScreen();
                }                
            } catch(LGException ex) {
                // Exceptions show their message and fall back to the main screen, so no half-built
                // pane is left.
                AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                showMainScreen();
            } catch(ApiException ex) {
                String message = ex.getCode().toString();
                if (ex.getParameters().size() > 0) {
                    message = ex.getParameters().get(0);
                }
                AlertHandler.errorMessageAsDialog(message).showAndWait();
                showMainScreen();
            }
        });
        subeLinksContainer.getChildren().add(link);

        link = new Hyperlink(mainApp.getResources().getString("sidebar_menu.sube.charge_lg_credit"));
        link.setFocusTraversable(false);
        // Asks for confirmation before chargeCredit; declining or closing the dialog returns to
        // the main screen.
        link.setOnAction((ActionEvent event) -> {
            mainApp.setTitle(mainApp.getResources().getString("sidebar_menu.sube.charge_lg_credit"));
            
            Alert alert = AlertHandler.confirmation(mainApp.getResources().getString("sidebar_menu.sube.confirm_charge_lg_credit"));
            Optional<ButtonType> buttonResult = alert.showAndWait();
            boolean confirmCharge = buttonResult.isPresent() && buttonResult.get().equals(ButtonType.OK);
            if (confirmCharge) {
                try {
                    mainApp.getLg().processSubeResponse(mainApp.getLg().chargeCredit());
                    
                    if (mainApp.getLg().isOk()) {
                        final FlowPane pane = new FlowPane(Orientation.VERTICAL);
                        pane.getStyleClass().add("tickets-dynamic-pane");

                        final VBox infoContainer = new VBox();
                        infoContainer.getStyleClass().add("ticket-line-container");

                        ImageView imageView = mainApp.getProductImage(MainApp.SUBE_ID.longValue());
                        if (imageView != null) {
                            final HBox imageViewPane = new HBox();
                            imageViewPane.setStyle("-fx-alignment: center;");
                            imageViewPane.getChildren().add(imageView);

                            pane.getChildren().add(imageViewPane);
                        }

                        // When getData() holds "saldoAnterior", both the earlier and the current
                        // value are listed; otherwise only "saldo" is shown, followed by the last
                        // message on screen.
                        if (mainApp.getLg().getData().containsKey("saldoAnterior")) {
                            Label label = new Label();
                            label.setText("Saldo anterior: " + CustomUtils.format((Double) mainApp.getLg().getData().get("saldoAnterior")));
                            infoContainer.getChildren().add(label);
                            
                            label = new Label();
                            label.setText("Saldo actual: " + CustomUtils.format((Double) mainApp.getLg().getData().get("saldo")));
                            infoContainer.getChildren().add(label);

                            pane.getChildren().add(infoContainer);

                            getMainApp().switchCenter(pane);
                        } else {
                            Label label = new Label();
                            label.setText(CustomUtils.format((Double) mainApp.getLg().getData().get("saldo")));

                            infoContainer.getChildren().add(label);
                            pane.getChildren().add(infoContainer);

                            getMainApp().switchCenter(pane);
                            addMessageToScreen(mainApp.getLg().getLastMessage());
                        }
                    } else {
                        AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage()).showAndWait();
                        // A response that is not ok shows the last message and returns to the main
                        // screen.
                        showMainScreen();
                    }                
                } catch(LGException ex) {
                    AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                    showMainScreen();
                } catch(ApiException ex) {
                    String message = ex.getCode().toString();
                    if (ex.getParameters().size() > 0) {
                        message = ex.getParameters().get(0);
                    }
                    AlertHandler.errorMessageAsDialog(message).showAndWait();
                    showMainScreen();
                }
            } else {
                showMainScreen();
            }
        });
        subeLinksContainer.getChildren().add(link);

        // Turn-related
        if (mainApp.getLg().isTurnOpen()) {
            // The text follows the current turn state so the link offers the opposite action.
            subeTurnLink.setText(mainApp.getResources().getString("sidebar_menu.sube.close_turn"));
        } else {
            subeTurnLink.setText(mainApp.getResources().getString("sidebar_menu.sube.open_turn"));
        }

        // Every child except subeTurnLink, including the four links just added, is shown only when
        // the turn is open; with a closed turn subeTurnLink is the only child this loop leaves
        // untouched.
        boolean initiallyTurnOpen = mainApp.getLg().isTurnOpen();
        for (Node child : subeLinksContainer.getChildren()) {
            if (!subeTurnLink.equals(child)) {
                child.setVisible(initiallyTurnOpen);
                child.setManaged(initiallyTurnOpen);
            }
        }
    }
    
    /**
     * Builds the close-turn ticket from the current getData(), read right after the close-turn
     * task ends, saves that data for toggleReprintCloseTurnAction, then prints and shows the
     * ticket.
     */
    private void showCloseTurnScreen()
    {
        try {
            PrintUtils print = new PrintUtils();
            final VBox infoContainer = new VBox();
            infoContainer.getStyleClass().add("ticket-line-container");

                    List<TicketLine> ticketLines = SubeUtils.generarTicketCierre(mainApp.getLg().getData(), false);
                    for (TicketLine line : ticketLines) {
                        infoContainer.getChildren().add(new Label(line.toString()));
                    }

                    // Saving happens before printing, so a printer failure still leaves the data
                    // for a reprint; a save failure skips printing and display and is logged.
                    LGProperties.saveCloseTurnTicketData(mainApp.getLg().getData());

                    try {
                        print.printLines(ticketLines);
                    } catch(PrinterException e) {
                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.printer_error")).showAndWait();
                    }

                    mainApp.setTitle(mainApp.getResources().getString("sube.close_turn_information"));

                    final FlowPane pane = new FlowPane(Orientation.VERTICAL);
                    pane.getStyleClass().add("products-dynamic-pane");

                    pane.getChildren().add(infoContainer);

                    mainApp.switchCenter(pane);
        } catch(LGException ex) {
            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.showCloseTurnScreen {0}", new Object[]{ex.getMessage()});
        }
    }
    
    /**
     * Closes or opens the turn on the getLg() side depending on isTurnOpen(). Both directions run
     * as tasks and the sidebar is updated inside their end notifications, not when this method
     * returns.
     */
    @FXML
    public void toggleSubeTurnLink()
    {
        try {
            if (mainApp.getLg().isTurnOpen()) {
                mainApp.getLg().taskCloseTurn().addTaskEndNotification(taskResult -> {
                    if (mainApp.getLg().isOk()) {
                        subeTurnLink.setText(mainApp.getResources().getString("sidebar_menu.sube.open_turn"));

                        try {
                            // After a successful close, LGProperties.store() runs, every SUBE link
                            // except subeTurnLink is hidden and the last operation ticket data is
                            // deleted.
                            LGProperties.store();

                            for (Node child : subeLinksContainer.getChildren()) {
                                if (!subeTurnLink.equals(child)) {
                                    child.setVisible(false);
                                    child.setManaged(false);
                                }
                            }
                            subeTurnLink.setVisible(true);
                            subeTurnLink.setManaged(true);
                            
                            // Clear last ticket data
                            LGProperties.deleteLastTicketData();
                        } catch(LGException ex) {
                            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                        }
                        
                        // The close-turn screen is shown even when storing or deleting failed,
                        // because this call sits outside that try.
                        showCloseTurnScreen();
                    } else {
                        // On a failed close the text is set back to the close-turn label and the
                        // last message is shown.
                        subeTurnLink.setText(mainApp.getResources().getString("sidebar_menu.sube.close_turn"));
                        AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage()).showAndWait();
                    }
                });
            } else {
                // Opening chains taskInitializeSube, taskInitialize and taskOpenTurn; the first
                // two results are not checked, so taskOpenTurn starts once both notifications
                // fire. The links appear only if the last step leaves isOk() and isTurnOpen() both
                // true.
                mainApp.getLg().taskInitializeSube().addTaskEndNotification(initSubeResult -> {
                    mainApp.getLg().taskInitialize().addTaskEndNotification(initResult -> {
                        try {
                            mainApp.getLg().taskOpenTurn().addTaskEndNotification(openResult -> {
                                if (mainApp.getLg().isOk() && mainApp.getLg().isTurnOpen()) {
                                    subeTurnLink.setText(mainApp.getResources().getString("sidebar_menu.sube.close_turn"));
                                    
                                    for (Node child : subeLinksContainer.getChildren()) {
                                        if (!subeTurnLink.equals(child)) {
                                            child.setVisible(true);
                                            child.setManaged(true);
                                        }
                                    }
                                } else {
                                    AlertHandler.errorMessageAsDialog(mainApp.getLg().getLastMessage()).showAndWait();
                                }
                            });                         
                        } catch(LGException ex) {
                            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
                        } catch(ApiException ex) {
                            String message = ex.getCode().toString();
                            if (ex.getParameters().size() > 0) {
                                message = ex.getParameters().get(0);
                            }
                            AlertHandler.errorMessageAsDialog(message).showAndWait();
                        }
                    });
                });
            }
        } catch(LGException ex) {
            // Exceptions from starting the first task of either direction land here; those from
            // starting taskOpenTurn are caught inside the nested notification.
            AlertHandler.errorMessageAsDialog(ex.getMessage()).showAndWait();
        } catch(ApiException ex) {
            String message = ex.getCode().toString();
            if (ex.getParameters().size() > 0) {
                message = ex.getParameters().get(0);
            }
            AlertHandler.errorMessageAsDialog(message).showAndWait();
        }
    }
    
    /**
     * Forces the open-turn layout without checking isTurnOpen(): every SUBE link is shown and
     * subeTurnLink offers to close the turn.
     */
    public void showSubeCloseTurnLink()
    {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "SidebarMenuController.showSubeCloseTurnLink");
        for (Node child : subeLinksContainer.getChildren()) {
            if (!subeTurnLink.equals(child)) {
                child.setVisible(true);
                child.setManaged(true);
            }
        }
        subeTurnLink.setVisible(true);
        subeTurnLink.setManaged(true);
        subeTurnLink.setText(mainApp.getResources().getString("sidebar_menu.sube.close_turn"));
    }
    
    /**
     * Builds the sidebar. It returns null when the products, tickets or cashbox status call
     * reports an error, or on an ApiException after showing the connection error.
     */
    public List<Node> getMenuElements() {
        List<Node> menuElements = new ArrayList<>();
        
        try {
            // The products call comes first; a failure there returns null before tickets or
            // cashbox status are requested.
            ProductsApiResponse productsResponse = getApiConnection().getProducts(mainApp.getToken());

            if (!productsResponse.isOk()) {
                AlertHandler.errorMessageAsDialog(productsResponse.getMessage()).showAndWait();
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.getMenuElements - products: " + productsResponse.getMessage());
                return null;
            }

            // ProductComparator decides the order, and the category headings below depend on
            // products of one category being adjacent.
            productsResponse.getProducts().sort(new ProductComparator());

            Long groupId = null;

            Label label = new Label(getMainApp().getResources().getString("sidebar_menu.products"));
            label.getStyleClass().addAll("sidebar-menu", "menu-label");
            menuElements.add(label);

            for (ProductsApiResponse.ProductApiResponse productResponse : productsResponse.getProducts()) {
                // A heading is added whenever the category id differs from the previous product's;
                // ids 1, 1, 2 give headings before the first and third products.
                if (groupId == null || !groupId.equals(productResponse.getCategoryId())) {
                    groupId = productResponse.getCategoryId();
                    label = new Label(productResponse.getCategoryName());
                    label.getStyleClass().addAll("sidebar-menu", "submenu-label");
                    menuElements.add(label);
                }

                boolean addToMenu = true;
                ProductInformationApiResponse productInfoResponse;
                // Product information is cached in mainApp by protocol id, so it is fetched, by
                // product id, only when no entry exists for that protocol; products reusing a
                // cached protocol keep addToMenu true.
                if (mainApp.getProductInformation(productResponse.getProtocolId()) == null) {
                    try {
                        productInfoResponse = getApiConnection().getProductInformation(mainApp.getToken(), productResponse.getId().toString());

                        // addProductInformation's result decides whether the link is shown; a
                        // failed fetch shows the connection error but the link is still added.
                        addToMenu = mainApp.addProductInformation(productInfoResponse);
                    } catch(ApiException ex) {
                        AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
                    }
                }

                if (addToMenu) {
                    Hyperlink link = new Hyperlink(productResponse.getName());
                    link.setFocusTraversable(false);
                    // The handler captures this product's response, so each link opens its own
                    // form.
                    link.setOnAction((ActionEvent event) -> {
                        handleProductAction(productResponse);
                    });
                    menuElements.add(link);                    
                }
            }

            TicketsApiResponse ticketsResponse = getApiConnection().getTickets(mainApp.getToken());
            if (ticketsResponse.isOk()) {
                Label consultsLabel = new Label(getMainApp().getResources().getString("sidebar_menu.consults"));
                consultsLabel.getStyleClass().addAll("sidebar-menu", "menu-label");
                menuElements.add(consultsLabel);

                for (TicketsApiResponse.TicketsApiResponseItem ticketItemResponse : ticketsResponse.getTickets()) {
                    // Query items whose code contains "sube" get no link in this menu.
                    if (!ticketItemResponse.getCode().contains("sube")) {
                        Hyperlink link = new Hyperlink(ticketItemResponse.getName());
                        link.setFocusTraversable(false);
                        link.setOnAction((ActionEvent event) -> {
                            handleTicketsAction(ticketItemResponse);
                        });
                        menuElements.add(link);
                    }
                }
            } else {
                // A failed tickets call drops the products already built and returns null.
                AlertHandler.errorMessageAsDialog(ticketsResponse.getMessage()).showAndWait();
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.getMenuElements - tickets: " + ticketsResponse.getMessage());
                return null;
            }
            
            CashboxStatusApiResponse cashboxStatusResponse = getApiConnection().getCashboxStatus(mainApp.getToken());
            if (cashboxStatusResponse.isOk()) {
                // A closed cashbox clears both numbers; an open one stores its number, and stores
                // the turn number only when the turn is open.
                if (cashboxStatusResponse.isCashboxClosed()) {
                    mainApp.setCashboxNumber(null);
                    mainApp.setTurnNumber(null);
                } else {
                    mainApp.setCashboxNumber(cashboxStatusResponse.getCashboxNumber());
                    if (cashboxStatusResponse.isTurnClosed()) {
                        mainApp.setTurnNumber(null);
                    } else {
                        mainApp.setTurnNumber(cashboxStatusResponse.getTurnNumber());
                    }
                }
                toggleCashboxLinks();
            } else {
                // ApiReturnCode.E_010 is not treated as a failure: every cashbox, turn and reprint
                // link is hidden and the menu is still returned.
                if (cashboxStatusResponse.getCode() == ApiReturnCode.E_010) {
                    openCashboxLink.setVisible(false);
                    openCashboxLink.setManaged(false);
                    closeCashboxLink.setVisible(false);
                    closeCashboxLink.setManaged(false);

                    openTurnLink.setVisible(false);
                    openTurnLink.setManaged(false);
                    closeTurnLink.setVisible(false);
                    closeTurnLink.setManaged(false);

                    reprintCloseTurnTicketLink.setVisible(false);
                    reprintCloseTurnTicketLink.setManaged(false);

                    reprintOperationTicketLink.setVisible(false);
                    reprintOperationTicketLink.setManaged(false);
                } else {
                    Alert alert = AlertHandler.errorMessageAsDialog(cashboxStatusResponse.getMessage());
                    alert.showAndWait();
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.getMenuElements - cashbox: " + cashboxStatusResponse.getMessage());
                    return null;
                }
            }
        } catch(ApiException ex) {
            AlertHandler.errorMessageAsDialog(getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SidebarMenuController.getMenuElements {0} - {1}", new Object[]{ex.getCode(), ex.getMessage()});
            return null;
        }
        
        return menuElements;
    }
    
    /**
     * Derives the visible links from mainApp's state: a closed cashbox shows only openCashboxLink;
     * an open cashbox with a closed turn shows closeCashboxLink and openTurnLink; an open cashbox
     * and turn show closeTurnLink and both reprint links.
     */
    private void toggleCashboxLinks()
    {
        if (mainApp.isCashboxOpen()) {
            // With a turn open neither cashbox link is shown, so the turn has to be closed before
            // the cashbox can be.
            if (mainApp.isTurnOpen()) {
                openCashboxLink.setVisible(false);
                openCashboxLink.setManaged(false);
                closeCashboxLink.setVisible(false);
                closeCashboxLink.setManaged(false);

                openTurnLink.setVisible(false);
                openTurnLink.setManaged(false);
                closeTurnLink.setVisible(true);
                closeTurnLink.setManaged(true);

                reprintCloseTurnTicketLink.setVisible(true);
                reprintCloseTurnTicketLink.setManaged(true);

                reprintOperationTicketLink.setVisible(true);
                reprintOperationTicketLink.setManaged(true);
            } else {
                openCashboxLink.setVisible(false);
                openCashboxLink.setManaged(false);
                closeCashboxLink.setVisible(true);
                closeCashboxLink.setManaged(true);

                openTurnLink.setVisible(true);
                openTurnLink.setManaged(true);
                closeTurnLink.setVisible(false);
                closeTurnLink.setManaged(false);

                reprintCloseTurnTicketLink.setVisible(false);
                reprintCloseTurnTicketLink.setManaged(false);

                reprintOperationTicketLink.setVisible(false);
                reprintOperationTicketLink.setManaged(false);
            }
        } else {
            // A closed cashbox hides every turn and reprint link regardless of the stored turn
            // number.
            openCashboxLink.setVisible(true);
            openCashboxLink.setManaged(true);
            closeCashboxLink.setVisible(false);
            closeCashboxLink.setManaged(false);

            openTurnLink.setVisible(false);
            openTurnLink.setManaged(false);
            closeTurnLink.setVisible(false);
            closeTurnLink.setManaged(false);

            reprintCloseTurnTicketLink.setVisible(false);
            reprintCloseTurnTicketLink.setManaged(false);

            reprintOperationTicketLink.setVisible(false);
            reprintOperationTicketLink.setManaged(false);
        }
    }
}
