/*
 * Ignores every index selection and API result it receives.
 */
package app.feed;

public final class EmptyItemAction implements IndexCallback, ResultCallback {
    @Override
    public void select(int index) {
        // empty
    }

    @Override
    public void onResult(ApiResponse r) {
        // empty
    }
}
