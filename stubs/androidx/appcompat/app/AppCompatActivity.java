// Stand-in for androidx.appcompat's AppCompatActivity, which cannot be put on this build's class
// path: a platform Activity whose support action bar is the platform action bar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    /**
     * Hands the toolbar to the platform, so that the options menu shows on it.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
