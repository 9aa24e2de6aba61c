/*
 * Plain getter/setter holder for one form field, filled property by property. parameters starts as
 * an empty list and has no setter, so Select options are added through the list that getParameters
 * returns.
 */
package ar.com.qualavan.api.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a product or consult form; fieldType is the text of a FieldTypes constant.
 */
public class FirstStepField {
    private String code;
    private String name;
    /**
     * Boxed, so a position that is never set stays null rather than 0.
     */
    private Integer position;
    /**
     * Kept as text rather than an enum, so this class accepts any value unchecked.
     */
    private String fieldType;
    /**
     * Primitive, so it reads false until it is set.
     */
    private boolean writable;
    private String defaultValue;
    private List<FirstStepFieldParameter> parameters = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<FirstStepFieldParameter> getParameters() {
        return parameters;
    }
}
