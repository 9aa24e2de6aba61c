/*
 * Adds to ClientApiResponse a list of account pairs, each naming the account money leaves and the
 * one it reaches. The list starts empty, and setHabilitations replaces it with the caller's list
 * itself.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts between which the merchant may move money.
 */
public class MovementHabilitationsApiResponse extends ClientApiResponse {
    /**
     * Returned live, so callers can append to it.
     */
    private List<MovementHabilitationResponse> habilitations = new ArrayList<>();

    public MovementHabilitationsApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public MovementHabilitationsApiResponse(String token) {
        super(token);
    }

    public List<MovementHabilitationResponse> getHabilitations() {
        return habilitations;
    }

    public void setHabilitations(List<MovementHabilitationResponse> habilitations) {
        this.habilitations = habilitations;
    }

    /**
     * A fixed pair set once in the constructor; both names are plain text, with no account id to
     * match on.
     */
    public static class MovementHabilitationResponse {
        private String accountFromName;
        private String accountToName;

        public MovementHabilitationResponse(String accountFromName, String accountToName) {
            this.accountFromName = accountFromName;
            this.accountToName = accountToName;
        }

        public String getAccountFromName() {
            return accountFromName;
        }

        public String getAccountToName() {
            return accountToName;
        }
    }
}
