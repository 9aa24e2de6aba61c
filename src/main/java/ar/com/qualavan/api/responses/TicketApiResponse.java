/*
 * Adds to ClientApiResponse the answer of a consult as text lines in list order. The list starts
 * empty, and setLines stores the caller's list itself.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a consult's answer.
 */
public class TicketApiResponse extends ClientApiResponse {
    private List<String> lines = new ArrayList<>();

    public TicketApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public TicketApiResponse(String token) {
        super(token);
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }
}
