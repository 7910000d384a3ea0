/*
 * Stand-in for the maker's library (com.github.welrarex.toolbox), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.toolbox.model;

public class HttpInvokeResult {

    private final int statusCode;

    private final String responseText;

    public HttpInvokeResult(int statusCode, String responseText) {
        this.statusCode = statusCode;
        this.responseText = responseText;
    }

    public boolean isHttpOK() {
        return statusCode == 200;
    }

    public String getResponseText() {
        return responseText;
    }
}
