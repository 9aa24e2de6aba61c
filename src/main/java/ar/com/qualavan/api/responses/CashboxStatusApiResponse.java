/*
 * Holds a cashbox number and a turn number, and whether each is closed, on top of the common reply
 * fields of ClientApiResponse. Callers fill the values one by one through the setters after
 * construction.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

public class CashboxStatusApiResponse extends ClientApiResponse {
    /**
     * The numbers are Integer and stay null until set, while the closed flags default to false, so
     * an unfilled reply reads as not closed.
     */
    private Integer cashboxNumber;
    private boolean cashboxClosed;
    private Integer turnNumber;
    private boolean turnClosed;

    public CashboxStatusApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public CashboxStatusApiResponse(String token) {
        super(token);
    }

    public Integer getCashboxNumber() {
        return cashboxNumber;
    }

    public void setCashboxNumber(Integer cashboxNumber) {
        this.cashboxNumber = cashboxNumber;
    }

    public boolean isCashboxClosed() {
        return cashboxClosed;
    }

    public void setCashboxClosed(boolean cashboxClosed) {
        this.cashboxClosed = cashboxClosed;
    }

    public Integer getTurnNumber() {
        return turnNumber;
    }

    public void setTurnNumber(Integer turnNumber) {
        this.turnNumber = turnNumber;
    }

    public boolean isTurnClosed() {
        return turnClosed;
    }

    public void setTurnClosed(boolean turnClosed) {
        this.turnClosed = turnClosed;
    }


}
