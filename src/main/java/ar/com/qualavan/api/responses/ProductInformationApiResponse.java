/*
 * Adds a protocol id and the fields of a product's first step to ClientApiResponse. The field list
 * starts empty, and its setter stores the given list as is.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * A product's protocol and the fields of its first step.
 */
public class ProductInformationApiResponse extends ClientApiResponse {
    /**
     * Boxed, so it is null until setProtocolId runs.
     */
    private Long protocolId;
    /**
     * Each FirstStepField carries its own position; this list keeps whatever order it is given.
     */
    private List<FirstStepField> firstStepFields = new ArrayList<>();

    public ProductInformationApiResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public ProductInformationApiResponse(String token) {
        super(token);
    }

    public Long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(Long protocolId) {
        this.protocolId = protocolId;
    }

    public List<FirstStepField> getFirstStepFields() {
        return firstStepFields;
    }

    public void setFirstStepFields(List<FirstStepField> firstStepFields) {
        this.firstStepFields = firstStepFields;
    }
}
