/*
 * Builds the form description for a first step: a read-only text field `card` at position 1, then
 * a writable numeric field `amount` at position 2 that starts at "0".
 */
package ar.com.qualavan.lg.forms;

import ar.com.qualavan.api.responses.FirstStepField;
import ar.com.qualavan.model.FieldTypes;

import java.util.ArrayList;
import java.util.List;

public class RollbackChargeCardsCreditFields {

    /**
     * Each call creates a fresh list and fresh field objects, so a caller can change what it gets
     * without affecting later calls.
     */
    public static List<FirstStepField> getFields() {
        List<FirstStepField> fields = new ArrayList<>();

        FirstStepField field = new FirstStepField();
        field.setCode("card");
        field.setName("Tarjeta");
        field.setPosition(1);
        field.setFieldType(FieldTypes.TEXT.toString());
        field.setWritable(false);

        fields.add(field);

        // A new object is needed here; setting values on the first object again would overwrite
        // the `card` entry already in the list.
        field = new FirstStepField();
        field.setCode("amount");
        field.setName("Importe");
        field.setPosition(2);
        field.setFieldType(FieldTypes.NUMBER.toString());
        field.setWritable(true);
        field.setDefaultValue("0");

        fields.add(field);

        return fields;
    }
}
