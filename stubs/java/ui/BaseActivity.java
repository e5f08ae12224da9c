// Stand-in for AppCompat's base activity: this app's classes only call invalidateOptionsMenu on it.
package ui;

import android.app.Activity;

public class BaseActivity extends Activity {
}
