/*
 * Base text field that passes every edit through the subclass's valid(String) check before it
 * reaches the field, as DoubleField does with its decimal pattern.
 */
package ar.com.qualavan.control;

import javafx.scene.control.TextField;

public abstract class TextFieldAbstract extends TextField {

    public TextFieldAbstract(String text) {
        super(text);
    }

    /**
     * Edits whose resulting text fails valid are dropped silently, which covers both typing and
     * pasting.
     */
    @Override
    public void replaceText(int start, int end, String newText) {
        if (valid(getText().substring(0, start) + newText + getText().substring(end))) {
            super.replaceText(start, end, newText);
        }
    }

    @Override
    public void replaceSelection(String newText) {
        // Validates the inserted text alone, not the full text it would produce.
        if (valid(newText)) {
            super.replaceSelection(newText);
        }
    }

    /**
     * Lets callers check the whole current text against the same rule the edits use.
     */
    public boolean valid() {
        return valid(this.getText());
    }

    protected abstract boolean valid(String text);
}
