package com.neusoft.neuchild.series.syhb.data;

import java.io.Serializable;

/**
 * A store reply's status: statuscode "0" is success, error says why not.
 */
public class BaseModel implements Serializable {
    /**
     * The fields are public and also have accessors. statuscode is text, so success is compared as
     * the string "0".
     */
    public String statuscode;
    public String error;

    public String getStatuscode() {
        return statuscode;
    }

    public void setStatuscode(String statuscode) {
        this.statuscode = statuscode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
