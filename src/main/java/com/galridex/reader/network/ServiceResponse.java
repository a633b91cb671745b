package com.galridex.reader.network;

/** A server answer as ApiClient hands it on: the body and the HTTP status code. */
public class ServiceResponse {

    private final String response;
    private final int statusCode;

    public ServiceResponse(String response, int statusCode) {
        this.response = response;
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
