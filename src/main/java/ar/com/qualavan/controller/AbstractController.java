package ar.com.qualavan.controller;

import ar.com.qualavan.MainApp;
import ar.com.qualavan.api.ApiReturnCode;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.FirstStepField;
import ar.com.qualavan.api.responses.FirstStepFieldParameter;
import ar.com.qualavan.control.DoubleField;
import ar.com.qualavan.control.KeyValue;
import ar.com.qualavan.control.NumberField;
import ar.com.qualavan.model.FieldTypes;
import ar.com.qualavan.utils.AlertHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The abstract controller class.
 *
 */
public abstract class AbstractController {

    /**
     * Set by setMainApp before afterSetMainApp runs; subclasses read it through getMainApp or
     * directly.
     */
    protected MainApp mainApp;
    /**
     * Holds only labels added by addMessageToScreen, so removeMessages can take exactly those off
     * the current screen.
     */
    protected List<Label> messages;
    /**
     * Passed unchanged to every VL2ApiConnection this controller creates.
     */
    private static final int TIMEOUT = 6000;

    /**
     * Returns the main aplication.
     *
     * @return The main aplication.
     */
    public MainApp getMainApp() {
        return mainApp;
    }

    /**
     * To be overriden by controllers.
     */
    protected void afterSetMainApp() { }

    /**
     * Is called by the main application to give a reference back to itself.
     *
     * @param mainApp the main application.
     */
    public void setMainApp(MainApp mainApp) {
        this.mainApp = mainApp;
        // A fresh list on each call, so labels added before a second setMainApp are no longer
        // tracked and will not be removed by removeMessages.
        this.messages = new ArrayList<>();
        // Called last so overriding controllers can already use mainApp and the message list.
        this.afterSetMainApp();
    }

    /**
     * Returns the API connection.
     *
     * @return The API connection.
     */
    public VL2ApiConnection getApiConnection() {
        // A new connection is built on every call, so a changed API URL in MainApp takes effect on
        // the next request.
        return new VL2ApiConnection(getMainApp().getApiUrl(), TIMEOUT);
    }

    /**
     * Adds a message to the current screen.
     *
     * @param message The message.
     * @param type The type of the message (ERROR, SUCCESS, etc.).
     */
    protected void addMessageToScreen(String message, Alert.AlertType type) {
        Label label = AlertHandler.messageAsLabel(message, type);
        this.messages.add(label);
        // Inserted at index 0 so the newest message appears above earlier ones and above the
        // screen's own content.
        this.getMainApp().getCurrentScreen().getChildren().add(0, label);
    }

    /**
     * Adds a message to the current screen. This method adds NONE as the message type.
     *
     * @param message The message.
     */
    protected void addMessageToScreen(String message) {
        this.addMessageToScreen(message, Alert.AlertType.NONE);
    }

    /**
     * Removes all messages added with the addMessageToScreen method.
     */
    protected void removeMessages() {
        for (Label label : this.messages) {
            // Assumes the current screen is the one the labels were added to; labels on another
            // screen are left there but still dropped from the list.
            this.getMainApp().getCurrentScreen().getChildren().remove(label);
        }

        this.messages.clear();
    }

    /**
     * Handles common API errors.
     *
     * @param apiResponse The API response.
     */
    protected void handleApiError(ClientApiResponse apiResponse) {
        // A session error sends the user back to login instead of showing an inline message, since
        // the token is no longer usable.
        if (apiResponse.getCode() == ApiReturnCode.E_001) { // Session error.
            // The login screen is shown before the dialog, so the modal error appears over it.
            this.mainApp.showLogin();
            Alert alert = AlertHandler.errorMessageAsDialog(apiResponse.getMessage());
            alert.showAndWait();
        } else {
            // Shown as "code : message" at the top of the current screen.
            this.addMessageToScreen(apiResponse.getCode() + " : " + apiResponse.getMessage(), Alert.AlertType.ERROR);
        }
    }

    /**
     * Builds a control that represents an API field.
     *
     * @param field The API field.
     * @return The control that represents the API field.
     */
    protected Control getFieldControl(FirstStepField field) {
        return this.getFieldControl(field, false, null);
    }

    /**
     * Builds a control that represents an API field.
     *
     * @param field The API field.
     * @param focus True if the control needs focus.
     * @return The control that represents the API field.
     */
    protected Control getFieldControl(FirstStepField field, boolean focus) {
        return this.getFieldControl(field, focus, null);
    }

    /**
     * Builds a control that represents an API field.
     *
     * @param field The API field.
     * @param eventHandler The event handler for the text field.
     * @return The control that represents the API field.
     */
    protected Control getFieldControl(FirstStepField field, EventHandler eventHandler) {
        return this.getFieldControl(field, false, eventHandler);
    }

    /**
     * Builds a control that represents an API field.
     *
     * @param field The API field.
     * @param focus True if the control needs focus.
     * @param eventHandler The event handler for the text field.
     * @return The control that represents the API field.
     */
    protected Control getFieldControl(FirstStepField field, boolean focus, EventHandler eventHandler) {
        // Holds the text-based control for NUMBER, DECIMAL and any other type; SELECT returns its
        // own ComboBox early.
        TextField inputField;

        // Any type other than SELECT, NUMBER or DECIMAL falls back to a plain TextField.
        if (field.getFieldType().equals(FieldTypes.SELECT.toString())) {
            ComboBox comboBox = new ComboBox();

            ObservableList<KeyValue> items = FXCollections.observableArrayList();
            for (FirstStepFieldParameter param : field.getParameters()) {
                KeyValue keyValue = new KeyValue(param.getValue(), param.getName());
                // Preselects the parameter whose value equals the default; with duplicate values
                // the last match wins.
                if (field.getDefaultValue() != null && keyValue.getKey().equals(field.getDefaultValue())) {
                    comboBox.setValue(keyValue);
                }
                items.add(keyValue);
            }
            comboBox.setItems(items);

            comboBox.setId(field.getCode());
            // The ComboBox path ignores eventHandler and the custom-input-bigger style class.
            comboBox.setPromptText("...");
            // Read-only fields are both disabled and non-editable so neither mouse nor keyboard
            // can change them.
            if (!field.isWritable()) {
                comboBox.setDisable(true);
                comboBox.setEditable(false);
            }
            if (focus) {
                comboBox.requestFocus();
            }
            return comboBox;
        } else if (field.getFieldType().equals(FieldTypes.NUMBER.toString())) {
            inputField = new NumberField();
        } else if (field.getFieldType().equals(FieldTypes.DECIMAL.toString())) {
            inputField = new DoubleField();
        } else {
            inputField = new TextField();
        }

        // Configure and return the field.
        inputField.setId(field.getCode());
        inputField.getStyleClass().add("custom-input-bigger");

        if (!field.isWritable()) {
            inputField.setDisable(true);
            inputField.setEditable(false);
        }

        // Null or empty defaults leave the field blank rather than setting an empty string.
        if (field.getDefaultValue() != null && !field.getDefaultValue().isEmpty()) {
            inputField.setText(field.getDefaultValue());
        }

        if (focus) {
            inputField.requestFocus();
        }

        if (eventHandler != null) {
            inputField.setOnAction(eventHandler);
        }
        return inputField;
    }
}
