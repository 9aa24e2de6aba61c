package ar.com.qualavan.utils;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Label;

public class AlertHandler {

    /**
     * Convert a string error message into a javafx label.
     * @param message
     * @return javafx.scene.control.Label
     */
    public static Label errorMessageAsLabel(String message) {
        return messageAsLabel(message, AlertType.ERROR);
    }
    /**
     * Convert a string message into a javafx label.
     * @param message
     * @return javafx.scene.control.Label
     */
    public static Label messageAsLabel(String message) {
        return messageAsLabel(message, AlertType.NONE);
    }

    /**
     * Convert a string message into a javafx label and apply a
     * style according with AlertType argument.
     * @param message
     * @param type
     * @return javafx.scene.control.Label
     */
    public static Label messageAsLabel(String message, AlertType type){
        Label label = new Label();  
        label.setText(message);

        // Convert from default style to alert messages style
        label.getStyleClass().remove("label");
        // The "alert-label" class replaces the default "label" class, so stylesheet rules written
        // for plain labels no longer apply to this one.
        label.getStyleClass().add("alert-label");
        // Only ERROR, INFORMATION and NONE get an extra style class; WARNING and CONFIRMATION keep
        // just "alert-label".
        if(type == AlertType.ERROR){
            label.getStyleClass().add("alert-error");
        }else if(type == AlertType.INFORMATION){
            label.getStyleClass().add("alert-info");
        }else if(type == AlertType.NONE){
            label.getStyleClass().add("alert-none");
        }
        return label;
    }
    
    /**
     * Convert a string error message into a javafx alert.
     * @param message
     * @return javafx.scene.control.Alert
     */
    public static Alert errorMessageAsDialog(String message){
        return messageAsDialog(message, AlertType.ERROR);
    }
    
    /**
     * Convert a string message into a javafx alert.
     * No alert prompt specified.
     * @param message
     * @return javafx.scene.control.Alert
     */
    public static Alert messageAsDialog(String message) {
        return messageAsDialog(message, AlertType.NONE);
    }

    /**
     * Convert a message into a javafx alert of the given type.
     * @param message
     * @param type
     * @return javafx.scene.control.Alert
     */
    public static Alert messageAsDialog(String message, AlertType type) {
        // A NONE alert has no buttons of its own, so callers using messageAsDialog(message) must
        // add a button type or the dialog has nothing to close it with.
        Alert alert = new Alert(type);
        alert.setTitle("QualaVan");
        // A null header removes the header area, so only the content text shows under the title.
        alert.setHeaderText(null);
        alert.setContentText(message);
        return alert;
    }
    
    /**
     * Create a confirmation alert with the given message
     * and the default title
     * @param message
     * @return javafx.scene.control.Alert
     */
    public static Alert confirmation(String message){
        // The default title is "Confirmar", not the "QualaVan" title used by messageAsDialog.
        return  confirmation(message, "Confirmar");
    }
    
    /**
     * Create a confirmation alert with the given message and title
     * @param message
     * @param title
     * @return javafx.scene.control.Alert
     */
    public static Alert confirmation(String message, String title){
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        return alert;
    }
}
