/*
 * Carries a client API reply holding a list of named balances on top of the code, message and
 * token of ClientApiResponse. Each entry turns its amount into a display string when it is built,
 * and callers add entries through getBalances or replace the list with setBalances.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;
import ar.com.qualavan.util.CustomUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BalancesApiResponse extends ClientApiResponse {
    /**
     * Starts as an empty list, so getBalances returns null only after setBalances(null).
     */
    private List<BalanceApiResponse> balances = new ArrayList<>();

    public BalancesApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public BalancesApiResponse(String token) {
        super(token);
    }

    public List<BalanceApiResponse> getBalances() {
        return balances;
    }

    public void setBalances(List<BalanceApiResponse> balances) {
        this.balances = balances;
    }

    public static class BalanceApiResponse {
        private String name;
        private String amount;

        /**
         * The BigDecimal is formatted once here through CustomUtils.format; setAmount later stores
         * its string as given, without that formatting.
         */
        public BalanceApiResponse(String name, BigDecimal amount) {
            this.name = name;
            this.amount = CustomUtils.format(amount);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }
    }

}
