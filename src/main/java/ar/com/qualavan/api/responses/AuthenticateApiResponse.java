/*
 * Adds to ClientApiResponse a list of ParameterApiResponse name/value pairs. The list starts
 * empty, so getParameters is non-null until setParameters stores null. The setter keeps the
 * caller's list itself, not a copy.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to a login: the session token and the application parameters (name/value pairs).
 */
public class AuthenticateApiResponse extends ClientApiResponse {
    private List<ParameterApiResponse> parameters = new ArrayList<>();

    public AuthenticateApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public AuthenticateApiResponse(String token) {
        super(token);
    }

    public List<ParameterApiResponse> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterApiResponse> parameters) {
        this.parameters = parameters;
    }

    /**
     * A fixed pair: name and value are set only through the constructor, and there are no setters.
     */
    public static class ParameterApiResponse {
        private String name;
        private String value;

        public ParameterApiResponse(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
