/*
 * Provides the error fields that the ticketing-API answer types inherit, as public mutable fields.
 */
package com.belrelia.sdk.core.models.flashseats;

import com.belrelia.sdk.core.R;
import com.belrelia.sdk.core.Settings;

/** The fields every ticketing-API answer carries; errorCode 0 means success. */
public class BaseResonseModel {

    public int errorCode;
    /**
     * Starts as an empty array, so messages can be looped over without a null check when the
     * answer omits them.
     */
    public String[] errorMessages = new String[0];
    public String statusCode;

    /**
     * Builds a fallback failure answer with errorCode 400 and the localized generic message. It
     * reads resources from the stored context, so Settings.setContext must have run first.
     */
    public static BaseResonseModel getGenericResponse() {
        BaseResonseModel response = new BaseResonseModel();
        response.errorCode = 400;
        response.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};
        return response;
    }
}
