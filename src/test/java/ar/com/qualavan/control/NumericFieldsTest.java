package ar.com.qualavan.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What typing and pasting may put in the numeric form fields: digits only, or an amount with at
 * most two decimals.
 */
class NumericFieldsTest {

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    @Test
    void numberFieldTakesOnlyDigits() {
        NumberField field = new NumberField();
        field.appendText("12");
        field.appendText("a");
        // A paste holding a non-digit is refused whole rather than filtered; a filtered paste
        // would show "1235".
        field.appendText("3.5");
        assertEquals("12", field.getText());
        // Deleting back to empty is allowed.
        field.deleteText(0, 2);
        assertEquals("", field.getText());
    }

    @Test
    void doubleFieldTakesAnAmountWithAtMostTwoDecimals() {
        DoubleField field = new DoubleField();
        field.appendText("12");
        field.appendText(",");
        field.appendText(".3");
        field.appendText(".");
        field.appendText("4");
        // A third decimal is refused, as were the comma and the second point before it.
        field.appendText("5");
        assertEquals("12.34", field.getText());
        // Removes the "4", leaving "12.3".
        field.deleteText(4, 5);
        field.appendText("9");
        assertEquals("12.39", field.getText());
        // the whole text after an edit counts: the field's own text, and a selection typed over
        assertTrue(field.valid());
        field.selectRange(0, 2);
        field.replaceSelection("7");
        assertEquals("7.39", field.getText());
    }
}
