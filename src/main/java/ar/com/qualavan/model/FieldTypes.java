/*
 * Field kinds, each with a display label that toString returns in place of the constant's name.
 */
package ar.com.qualavan.model;

public enum FieldTypes {
	
	DATE("Date"),
	DECIMAL("Decimal"),
	NUMBER("Number"),
	SELECT("Select"),
	TEXT("Text");
	
	private final String text;
	
	@Override
	public String toString() {
		return text;
	}
	
	private FieldTypes(String text) {
        this.text = text;
    }
}
