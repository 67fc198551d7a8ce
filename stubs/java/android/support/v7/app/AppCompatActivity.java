// Stand-in for the old Android support library's AppCompatActivity, which no registry serves:
// a plain android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
