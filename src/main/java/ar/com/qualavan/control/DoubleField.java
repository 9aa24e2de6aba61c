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

        // Checks the current text with the insertion appended at the end, whatever the caret
        // position; "12.3" plus "4" gives "12.34", accepted, while plus "5" again gives three
        // decimals, rejected.
        String testText = getText() + text;
        return testText.matches("[0-9]*\\.?[0-9]{0,2}");
    }
}
