package ar.com.qualavan.api.responses;

/**
 * One option of a Select field: the name is shown, the value is sent.
 */
public class FirstStepFieldParameter {
    /**
     * Read-only here: there are no setters and only the implicit constructor.
     */
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
