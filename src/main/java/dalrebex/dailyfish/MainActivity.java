package dalrebex.dailyfish;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.utils.SessionManager;

/**
 * The home screen and the root of the task (OrderSuccessActivity returns here). On the first run
 * the walkthrough is shown over it, and the login screen until the user logs in or skips.
 */
public class MainActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        sessionManager = new SessionManager(this);
        if (savedInstanceState == null) {
            // The drawer and the cart assume a user who logged in or chose to go on as a guest.
            if (!sessionManager.isLoggedIn() && !sessionManager.isSkipped()) {
                startActivity(new Intent(this, LoginActivity.class));
            }
            // The walkthrough is an overlay: it finishes to reveal the screen below.
            if (sessionManager.isFirstRun()) {
                sessionManager.setFirstRun(false);
                startActivity(new Intent(this, WalkThroughActivity.class));
            }
        }
    }
}
