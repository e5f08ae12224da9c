/*
 * Runs one of two server calls on a worker thread and reports the outcome as an ApiResponse. The
 * two-way branch is chosen by the constructor that was used. In sync mode it reads the server copy
 * and revision, merges it with the local data and uploads the merge with that revision. It then
 * puts the merged object into a shared one-element array, where SyncResultCallback picks it up. In
 * publish mode it posts a name and an HTML string.
 */
package app.feed;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.Callable;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiCallable implements Callable {
    /**
     * Picks the branch in call(): 0 is sync, and any other value is publish.
     */
    public final int mode;
    public final ApiClient api;
    /**
     * In sync mode this is a JSONObject[] whose element 0 receives the merged data, or null on
     * failure. In publish mode it is the name string.
     */
    public final Serializable slot;
    /**
     * In sync mode this is the local data object to merge. In publish mode it is the HTML string.
     */
    public final Object payload;

    /**
     * Sets mode 1, which call() sends to the publish branch.
     */
    public ApiCallable(ApiClient apiClient, String str, String str2) {
        this.mode = 1;
        this.api = apiClient;
        this.slot = str;
        this.payload = str2;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws JSONException {
        switch (this.mode) {
            case 0:
                // Holds the failure message so every error path can leave the loop through the
                // same null-result exit.
                String[] strArr = new String[1];
                int i = 0;
                // Ends as the uploaded merge on success and null on any failure.
                JSONObject jSONObject = null;
                // Merges server data with local data and uploads it; a revision conflict (409) is retried once
                while (true) {
                    ApiClient apiClient = this.api;
                    if (i < 2) {
                        ApiResponse request = apiClient.request("GET", "/api/sync", null);
                        if (request.isSuccess()) {
                            JSONObject jSONObject2 = request.json;
                            // If the server reply has no "rev", this is 0.
                            long optLong = jSONObject2.optLong("rev", 0L);
                            JSONObject optJSONObject = jSONObject2.optJSONObject("data");
                            JSONObject jSONObject3 = (JSONObject) this.payload;
                            // When the server has no "data", the local payload is uploaded
                            // unchanged.
                            if (optJSONObject != null) {
                                jSONObject = new JSONObject();
                                // Each mergeArrays call is given the local array, the server
                                // array, a key field and a cap. Bookmarks use "url" with 5000,
                                // apps use "id" with 200 and deletedApps use "id" with 500.
                                // History goes through mergeHistory with a cap of 500.
                                jSONObject.put("bookmarks", ApiClient.mergeArrays(jSONObject3.optJSONArray("bookmarks"), optJSONObject.optJSONArray("bookmarks"), "url", 5000));
                                jSONObject.put("history", ApiClient.mergeHistory(jSONObject3.optJSONArray("history"), optJSONObject.optJSONArray("history"), 500));
                                jSONObject.put("apps", ApiClient.mergeArrays(jSONObject3.optJSONArray("apps"), optJSONObject.optJSONArray("apps"), "id", 200));
                                JSONObject jSONObject4 = new JSONObject();
                                JSONObject optJSONObject2 = optJSONObject.optJSONObject("settings");
                                JSONObject optJSONObject3 = jSONObject3.optJSONObject("settings");
                                // Server settings are copied first and local ones after, so the
                                // local value wins when a key is in both. For example, server
                                // {theme:dark, zoom:1} plus local {zoom:2} gives {theme:dark,
                                // zoom:2}.
                                if (optJSONObject2 != null) {
                                    Iterator<String> keys = optJSONObject2.keys();
                                    while (keys.hasNext()) {
                                        String next = keys.next();
                                        jSONObject4.put(next, optJSONObject2.get(next));
                                    }
                                }
                                if (optJSONObject3 != null) {
                                    Iterator<String> keys2 = optJSONObject3.keys();
                                    while (keys2.hasNext()) {
                                        String next2 = keys2.next();
                                        jSONObject4.put(next2, optJSONObject3.get(next2));
                                    }
                                }
                                jSONObject.put("settings", jSONObject4);
                                JSONArray mergeArrays = ApiClient.mergeArrays(jSONObject3.optJSONArray("deletedApps"), optJSONObject.optJSONArray("deletedApps"), "id", 500);
                                jSONObject.put("deletedApps", mergeArrays);
                                JSONArray jSONArray = jSONObject.getJSONArray("apps");
                                JSONArray jSONArray2 = new JSONArray();
                                // An app is dropped when any deleted entry has the same id and a
                                // "t" at least as large. An app at t=100 with a deletion at t=100
                                // is removed, but at t=150 it stays. A missing "t" reads as 0, so
                                // if both lack it the app is removed.
                                for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                                    JSONObject jSONObject5 = jSONArray.getJSONObject(i2);
                                    boolean z = false;
                                    for (int i3 = 0; i3 < mergeArrays.length(); i3++) {
                                        if (mergeArrays.getJSONObject(i3).optString("id").equals(jSONObject5.optString("id")) && mergeArrays.getJSONObject(i3).optLong("t") >= jSONObject5.optLong("t")) {
                                            z = true;
                                        }
                                    }
                                    if (!z) {
                                        jSONArray2.put(jSONObject5);
                                    }
                                }
                                jSONObject.put("apps", jSONArray2);
                            } else {
                                jSONObject = jSONObject3;
                            }
                            try {
                                // The PUT carries the revision read by this pass's GET. A 409
                                // reply sends the loop back to fetch a fresh revision and merge
                                // again.
                                request = apiClient.request("PUT", "/api/sync", new JSONObject().put("rev", optLong).put("data", jSONObject));
                            } catch (Exception e) {
                                // Any exception while building or sending the PUT becomes a
                                // status-0 response with the exception text, so it falls into the
                                // error branches below.
                                request = new ApiResponse(0, null, e.getMessage());
                            }
                            if (request.isSuccess()) {
                                break;
                            } else if (request.status == 409) {
                                // Trace: the first 409 makes i=1 and the loop runs a full second
                                // GET, merge and PUT. A second 409 makes i=2, so the next pass
                                // takes the conflict-message branch.
                                i++;
                                continue;
                            } else {
                                strArr[0] = request.body;
                            }
                        } else {
                            strArr[0] = request.body;
                        }
                    } else {
                        apiClient.getClass();
                        strArr[0] = "Sync conflict, please try again.";
                    }
                    // Every failure path ends here, so the slot gets null and a status-0 response
                    // is returned.
                    jSONObject = null;
                    break;
                }
                ((JSONObject[]) this.slot)[0] = jSONObject;
                // On success this returns a new 200 response with no JSON or body, not the PUT
                // response. On failure it returns status 0 with the saved message.
                return jSONObject != null ? new ApiResponse(200, null, null) : new ApiResponse(0, null, strArr[0]);
            default:
                String str = (String) this.slot;
                String str2 = (String) this.payload;
                ApiClient apiClient2 = this.api;
                apiClient2.getClass();
                try {
                    // Any exception from building or sending the publish request is returned as a
                    // status-0 response carrying its message.
                    return apiClient2.request("POST", "/api/publish", new JSONObject().put("name", str).put("html", str2));
                } catch (Exception e2) {
                    return new ApiResponse(0, null, e2.getMessage());
                }
        }
    }

    /**
     * Sets mode 0, the sync branch. The array needs at least one element, since call() always
     * writes index 0.
     */
    public ApiCallable(JSONObject[] jSONObjectArr, ApiClient apiClient, JSONObject jSONObject) {
        this.mode = 0;
        this.slot = jSONObjectArr;
        this.api = apiClient;
        this.payload = jSONObject;
    }
}
