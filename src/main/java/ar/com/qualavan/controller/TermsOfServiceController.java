/*
 * Loads the terms of service from the classpath resource /terms_of_service.html and shows it in a
 * web view once setMainApp runs. Lines are read one by one and joined with no separator, so the
 * file's line breaks are dropped.
 */
package ar.com.qualavan.controller;

import ar.com.qualavan.utils.CustomUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.web.WebView;

/**
 * The terms of service controller.
 *
 */
public class TermsOfServiceController extends AbstractController {
    @FXML
    private WebView webView;

    @Override
    public void afterSetMainApp() {
        try {
            // The outer catch covers a missing resource: getResourceAsStream then returns null,
            // building the reader throws NullPointerException, and the error is logged instead of
            // raised.
            try {
                List<String> termsOfService = new ArrayList<>();

                BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/terms_of_service.html")));
                String line;
                while ((line = reader.readLine()) != null) {
                    termsOfService.add(line);
                }
                reader.close();

                this.webView.getEngine().loadContent(String.join("", termsOfService));
            } catch (IOException ex) {
                Logger.getLogger(CustomUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (NullPointerException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "TermsOfServiceController.afterSetMainApp - {0}", new Object[] {e.getMessage()});
        }
    }
}
