/*
 * Receives the position of an entry chosen from a list.
 */
package app.feed;

public interface IndexCallback {
    void select(int index);
}
