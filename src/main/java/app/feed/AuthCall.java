/*
 * Performs sign-in or sign-up on a worker thread, returning whatever ApiClient.authenticate
 * returns for the chosen endpoint.
 */
package app.feed;

import java.util.concurrent.Callable;

import api.ApiClient;

public final class AuthCall implements Callable {
    public final String action;
    public final ApiClient api;
    public final String email;
    public final String password;

    public AuthCall(String action, ApiClient api, String email, String password) {
        this.action = action;
        this.api = api;
        this.email = email;
        this.password = password;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Only the exact, case-sensitive label "Sign in" goes to the login endpoint; any other
        // action string signs up.
        return action.equals("Sign in") ? api.authenticate("/api/login", email, password) : api.authenticate("/api/signup", email, password);
    }
}
