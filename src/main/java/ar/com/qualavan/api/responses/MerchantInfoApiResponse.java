/*
 * Adds four plain store properties to ClientApiResponse, each null until its setter runs. Both
 * constructors only hand the code, message and token, or the token alone, to the parent.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

/**
 * The merchant's (store's) information.
 */
public class MerchantInfoApiResponse extends ClientApiResponse {
    private Long id;
    private String name;
    /**
     * Kept as text exactly as set; this class checks no format.
     */
    private String cuit;
    private String reseller;

    public MerchantInfoApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public MerchantInfoApiResponse(String token) {
        super(token);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public String getReseller() {
        return reseller;
    }

    public void setReseller(String reseller) {
        this.reseller = reseller;
    }
}
