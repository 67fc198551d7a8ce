// Stand-in for the old Android support library's ActionBarActivity, which no registry serves.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
