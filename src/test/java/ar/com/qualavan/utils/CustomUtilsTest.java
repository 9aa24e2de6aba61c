package ar.com.qualavan.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import ar.com.qualavan.control.DoubleField;
import ar.com.qualavan.control.KeyValue;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * extractFormData on a form built as the sidebar builds it (one box per field: its label, then
 * the control): values go by field id, empty fields are listed by label, a ComboBox sends its key.
 */
class CustomUtilsTest {

    @BeforeAll
    static void toolkit() {
        try {
            // JavaFX controls need a running toolkit. Platform.startup throws
            // IllegalStateException when the toolkit is already running in this JVM, so a second
            // call is tolerated.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    private static VBox field(String name, Control control) {
        Label label = new Label(name);
        label.setLabelFor(control);
        return new VBox(label, control);
    }

    @Test
    void valuesByIdEmptyFieldsByLabelAndTheComboBoxKey() {
        TextField phone = new TextField("1155554444");
        phone.setId("phone");
        TextField name = new TextField();
        name.setId("name");
        DoubleField amount = new DoubleField();
        amount.setId("amount");
        amount.appendText(".");
        ComboBox<KeyValue> company = new ComboBox<>(FXCollections.observableArrayList(new KeyValue("03", "Tres"), new KeyValue("07", "Siete")));
        company.setId("company");
        // Picks the second item, so the expected value is its key "07", not its text "Siete" and
        // not the first item.
        company.setValue(company.getItems().get(1));

        VBox form = new VBox(field("Teléfono", phone), field("Nombre", name), field("Importe", amount), field("Empresa", company));
        Map<String, Object> result = CustomUtils.extractFormData(form);

        // Map.of equality ignores order. "name" and "amount" are absent because both count as
        // empty.
        assertEquals(Map.of("phone", "1155554444", "company", "07"), result.get("dataFields"));
        // a typed amount its converter cannot read counts as empty
        assertEquals(List.of("Nombre", "Importe"), result.get("emptyFields"));
    }
}
