// Stand-in for an AndroidX view-state holder: this app's classes only check it is not null.
package widget;

public final class ViewState {
}
