/*
 * Backs the main screen's content area. It holds a contact link that opens the desktop mail
 * client, addressed to the email in the resource bundle. Two actions set the window title and swap
 * the center view to the promotions or the terms of service screen.
 */
package ar.com.qualavan.controller;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The main screen content controller.
 *
 */
public class MainScreenContentController extends AbstractController {
    @FXML
    private Hyperlink emailLink;
    @FXML
    private Label termsOfServiceLabel;
    @FXML
    private VBox vbox;

    @FXML
    public void initialize() {
        this.emailLink.setOnAction((ActionEvent event) -> {
            // Where the platform has no desktop mail support, the click does nothing.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                // The mail client is launched off the JavaFX application thread, so the interface
                // does not wait for it.
                new Thread() {
                    @Override public void run() {
                        try {
                            // The address comes from the resource bundle key main_app.email,
                            // prefixed with "mailto:" to form the URI.
                            Desktop.getDesktop().mail(new URI("mailto:" + getMainApp().getResources().getString("main_app.email")));
                        } catch (IOException | URISyntaxException e) {
                            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage());
                        }
                    }
                }.start();
            }
        });
    }

    @FXML
    public void showPromotionsAction() {
        // The title comes from the bundle and is set before switchCenter receives the FXML file
        // name of the screen to show.
        this.mainApp.setTitle(this.mainApp.getResources().getString("promotions.promotions"));
        this.mainApp.switchCenter("Promotions.fxml");
    }

    @FXML
    public void showTermsOfServiceAction() {
        this.mainApp.setTitle(this.mainApp.getResources().getString("terms_of_service.terms_of_service"));
        this.mainApp.switchCenter("TermsOfService.fxml");
    }

}
