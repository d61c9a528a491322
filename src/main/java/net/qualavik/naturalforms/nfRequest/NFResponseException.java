/*
 * IOException carrying the URL and OkHttp Response of a failed call, so callers can read the
 * status code, decode the body with the shared ObjectMapper and test for a server error.
 */
package net.qualavik.naturalforms.nfRequest;

import java.io.IOException;

import net.qualavik.naturalforms.NaturalFormsApplication;

import okhttp3.Response;

public class NFResponseException extends IOException {
    private Response response;
    private String url;

    public NFResponseException(String url, Response response) {
        this.url = url;
        this.response = response;
    }

    public Response response() {
        return response;
    }

    public String url() {
        return url;
    }

    public int code() {
        return response.code();
    }

    public <T> T getBodyAs(Class<T> clazz) {
        try {
            // Any read or parse failure gives null.
            return NaturalFormsApplication.objectMapper.readValue(response.body().charStream(), clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isServerError() {
        // Integer division puts 500–599 in this class: 503 / 100 = 5 is true, 404 / 100 = 4 is
        // false.
        return code() / 100 == 5;
    }
}
