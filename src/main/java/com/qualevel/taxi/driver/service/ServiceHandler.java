package com.qualevel.taxi.driver.service;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

/** Blocking HTTP calls, for a thread that may wait for the reply. */
public class ServiceHandler {

    public static final int GET = 1;
    public static final int POST = 2;

    /** Sends the params (as a form for POST) and returns the reply's body, or null when there is no answer. */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair param : params) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(method == POST ? url
                    : url + "?" + form).openConnection();
            if (method == POST) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                return in.useDelimiter("\\A").hasNext() ? in.next() : "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
