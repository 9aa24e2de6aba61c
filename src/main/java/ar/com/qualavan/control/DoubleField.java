package ar.com.qualavan.control;

import javafx.scene.control.TextFormatter;
import javafx.util.converter.DoubleStringConverter;

public class DoubleField extends TextFieldAbstract {
    public DoubleField() {
        this("");
    }

    public DoubleField(String text) {
        super(text);
        this.getStyleClass().add("numeric-input");
        this.setTextFormatter(new TextFormatter(new DoubleStringConverter()));
    }

    @Override
    protected boolean valid(String text) {
        // Empty input is always accepted so that deletions and clearing can go through.
        if (text.isEmpty()) return true;

        // The whole text after the edit: "12.3" with "4" typed at the end gives "12.34",
        // accepted, while a further "5" gives three decimals, rejected.
        return text.matches("[0-9]*\\.?[0-9]{0,2}");
    }
}
