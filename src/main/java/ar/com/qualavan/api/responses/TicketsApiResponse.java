/*
 * Adds to ClientApiResponse a list of consults. Each TicketsApiResponseItem names one consult by
 * name and code and lists its input fields as FirstStepField entries. The list starts empty, and
 * setTickets replaces it.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The consults the merchant may run, each with the fields it asks for.
 */
public class TicketsApiResponse extends ClientApiResponse {
    private List<TicketsApiResponseItem> tickets = new ArrayList<>();

    public TicketsApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public TicketsApiResponse(String token) {
        super(token);
    }

    public List<TicketsApiResponseItem> getTickets() {
        return tickets;
    }

    public void setTickets(List<TicketsApiResponseItem> tickets) {
        this.tickets = tickets;
    }

    /**
     * Offers only getters, so name and code stay null and fields stays empty unless filled from
     * outside these methods, such as by adding to getFields.
     */
    public static class TicketsApiResponseItem {
        private String name;
        private String code;
        private List<FirstStepField> fields = new ArrayList<>();

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public List<FirstStepField> getFields() {
            return fields;
        }
    }
}
