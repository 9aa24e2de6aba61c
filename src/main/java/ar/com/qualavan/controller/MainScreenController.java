/*
 * Shows the application version in the main screen's label once the main application is set.
 */
package ar.com.qualavan.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * The main screen controller.
 *
 */
public class MainScreenController extends AbstractController {
    @FXML
    private Label versionLabel;

    @Override
    public void afterSetMainApp() {
        this.versionLabel.setText(this.getMainApp().getVersonId());
    }
}
