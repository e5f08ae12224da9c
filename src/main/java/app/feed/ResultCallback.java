/*
 * Callback that receives the ApiResponse from an asynchronous request.
 */
package app.feed;

public interface ResultCallback {
    void onResult(ApiResponse response);
}
