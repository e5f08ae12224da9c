/*
 * Performs one backup request through the API client: mode 0 GETs /api/backup/ followed by the
 * payload string, and any other mode POSTs the payload JSON object wrapped under a "data" key.
 */
package app.feed;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import api.ApiClient;

public final class BackupTask implements Callable {
    public final ApiClient client;
    public final Object payload;
    public final int mode;

    public BackupTask(ApiClient client, Object payload, int mode) {
        this.mode = mode;
        this.client = client;
        this.payload = payload;
    }

    @Override
    public Object call() {
        switch (this.mode) {
            case 0 -> {
                return this.client.request("GET", "/api/backup/" + (String)this.payload, null);
            }
        }
        JSONObject data = (JSONObject)this.payload;
        try {
            JSONObject body = new JSONObject();
            body.put("data", data);
            return this.client.request("POST", "/api/backup", body);
        }
        catch (Exception error) {
            // Any exception while building or sending the POST is returned as a response holding
            // the exception message instead of being thrown.
            return new ApiResponse(0, null, error.getMessage());
        }
    }
}
