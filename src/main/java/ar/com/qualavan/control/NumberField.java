package ar.com.qualavan.control;

import javafx.scene.control.TextFormatter;
import javafx.util.converter.IntegerStringConverter;

public class NumberField extends TextFieldAbstract {
    public NumberField() {
        this("");
    }

    public NumberField(String text) {
        super(text);
        // Lets stylesheets target numeric inputs apart from other text fields.
        this.getStyleClass().add("numeric-input");
        // Pairs the text with an Integer value through the converter; the digits-only rule lives
        // in valid.
        this.setTextFormatter(new TextFormatter(new IntegerStringConverter()));
    }

    @Override
    protected boolean valid(String text) {
        // Only digits are accepted; empty input lets deletions and clearing go through.
        return text.matches("[0-9]*");
    }
}
