package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the account, billing and exit screens: an AppCompat activity with nothing added.
 */
public class BaseActivity extends AppCompatActivity {
}
