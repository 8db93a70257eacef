/*
 * Requests the weather for an area id from get_weather.php and passes the temperature and weather
 * code strings to the handler when the server reports success.
 */
package com.melvavan.shee.models.protocols;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWeatherTask extends ProtocolTask {

    public void execute(final String areaId, final ResponseHandler responseHandler) {
        super.responseHandler = responseHandler;

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("AREA_ID", areaId + "");
        httpGet("get_weather.php", requestParams);
    }

    @Override
    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        // Reached only when result > 0; a missing key throws JSONException, which the base
        // callback turns into onFailure.
        String temperature = jsonObject.getString("temperature");
        String weatherCode = jsonObject.getString("weather");

        ((ResponseHandler)responseHandler).onSuccess(temperature, weatherCode);
    }

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        /**
         * Left empty because handleJsonResult here calls the two-argument onSuccess instead.
         */
        @Override
        public void onSuccess() {}

        public abstract void onSuccess(String temperature, String weatherCode);
    }
}
