/*
 * Holds one HTTP response as its status code, parsed JSON and raw body text; isSuccess is true
 * only for statuses 200 through 299.
 */
package app.feed;

import org.json.JSONObject;

public final class ApiResponse {
    public final int status;
    public final JSONObject json;
    public final String body;

    public ApiResponse(int status, JSONObject json, String body) {
        this.status = status;
        this.json = json;
        this.body = body;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }
}
