/*
 * Adds to ClientApiResponse one transaction's details as plain properties, each null until its
 * setter runs; both constructors only pass code, message and token, or the token alone, to the
 * parent.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

/**
 * A recorded transaction.
 */
public class TxeInformationApiResponse extends ClientApiResponse {
    private Long id;
    /**
     * State as free text, not an enum, so any value passes.
     */
    private String state;
    /**
     * Amount as text, so its formatting is kept as given and nothing here does arithmetic on it.
     */
    private String amount;
    /**
     * Date and time as one string, in whatever format it was set.
     */
    private String dateTime;
    private String customDescription;

    public TxeInformationApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public TxeInformationApiResponse(String token) {
        super(token);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }
}
