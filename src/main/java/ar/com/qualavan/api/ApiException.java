/*
 * Checked exception that carries an ApiReturnCode, an optional token and a list of string
 * parameters; every failure in VL2ApiConnection raises it with E_999.
 */
package ar.com.qualavan.api;

import java.util.Arrays;
import java.util.List;

public class ApiException extends Exception {
	
	private ApiReturnCode code;
	private final String token;
	private List<String> parameters;

	public ApiException(ApiReturnCode code, String token, String ... parameters) {
		this.code = code;
		this.token = token;
		// Arrays.asList gives a fixed-size list, and with no varargs the list is empty.
		this.parameters = Arrays.asList(parameters);
	}

	public ApiReturnCode getCode() {
		return code;
	}

	public void setCode(ApiReturnCode code) {
		this.code = code;
	}
	
	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public String getToken() {
		return token;
	}
}
