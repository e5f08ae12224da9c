// Stand-in for AndroidX WebKit's asset loader path matcher: only the members this app's classes read.
package webassets;

/** Requests to https://appassets.androidplatform.net whose path starts with prefix go to handler. */
public final class PathRule {
    public final String authority = "appassets.androidplatform.net";
    public final String prefix;
    public final PathHandler handler;

    public PathRule(String prefix, PathHandler handler) {
        this.prefix = prefix;
        this.handler = handler;
    }
}
