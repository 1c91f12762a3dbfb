package com.elnerio.android.lib.support;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {

    /**
     * A ResponseObject that holds JSON null also returns the whole response. A non-object value
     * makes the cast throw ClassCastException.
     */
    public static JSONObject unwrapResponse(JSONObject jsonResponse) throws JSONException {
        // If there is no ResponseObject field, the response is returned as is.
        return (jsonResponse.isNull("ResponseObject")) ? jsonResponse
                        : (JSONObject) jsonResponse.get("ResponseObject");
    }
}
