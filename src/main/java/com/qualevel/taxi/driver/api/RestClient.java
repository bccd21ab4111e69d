package com.qualevel.taxi.driver.api;

import retrofit2.Retrofit;

public class RestClient {

    /** The system property that points the app at another server, such as the stub server on this machine. */
    public static final String BASE_URL_SETTING = "driver.api.url";
    public static final String BASE_URL = "https://login.driver-app.example/public/api/";

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_SETTING, BASE_URL);
    }

    public static APIInterface getClient() {
        return new Retrofit.Builder().baseUrl(getBaseUrl()).build().create(APIInterface.class);
    }
}
