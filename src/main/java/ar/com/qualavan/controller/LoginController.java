/*
 * Handles the login form by sending the entered username and password, with the device id and
 * detail, to the authenticate call. On success it builds a User holding the returned token, stores
 * it and the returned parameters on the main application, and switches to the main screen. A
 * rejected login shows the server's message in the form's error label, and a connection failure
 * opens a dialog.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.responses.AuthenticateApiResponse;
import ar.com.qualavan.lg.LGProperties;
import ar.com.qualavan.model.User;
import ar.com.qualavan.utils.AlertHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * The controller for the login window.
 *
 */
public class LoginController extends AbstractController {
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Label errorMessage;
    @FXML
    private Label versionLabel;

    /**
     * Kept as a field, so the last authentication reply outlives the action call.
     */
    private AuthenticateApiResponse loginResponse;

    @Override
    public void afterSetMainApp() {
        this.versionLabel.setText(this.getMainApp().getVersonId());
    }

    @FXML
    public void loginAction() {
        String username = this.usernameField.getText();
        String password = this.passwordField.getText();

        // If the username or password is missing or empty, the call is skipped and no message is
        // shown.
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            User user = new User();

            try {
                this.loginResponse = this.getApiConnection().authenticate(username, password, LGProperties.getDeviceId(), LGProperties.getDeviceDetail());

                if (this.loginResponse.isOk()) {
                    // The token must be on the user before setUser and showMainScreen, because
                    // screens opened afterwards read it to call the API.
                    user.setToken(this.loginResponse.getToken());
                    this.getMainApp().setUser(user);
                    this.mainApp.setAppParams(this.loginResponse.getParameters());
                    this.getMainApp().showMainScreen();
                } else {
                    this.errorMessage.setText(this.loginResponse.getMessage());
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, String.format("LoginController.loginAction (error %s) %s", this.loginResponse.getCode(), this.loginResponse.getMessage()));
                }
            } catch (ApiException e) {
                AlertHandler.errorMessageAsDialog(this.getMainApp().getResources().getString("main_app.messages.connection_error")).showAndWait();
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, String.format("LoginController.loginAction - %s: %s", e.getCode(), e.getMessage()));
            }
        }
    }
}
