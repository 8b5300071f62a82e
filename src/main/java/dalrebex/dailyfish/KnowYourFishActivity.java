package dalrebex.dailyfish;

import android.os.Bundle;

/**
 * Know your fish: a heading and details for each fish the shop sells (the "help" static page 1),
 * listed as PrivacyPolicyActivity lists its page.
 */
public class KnowYourFishActivity extends PrivacyPolicyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pageAction = "help";
        pageValue = "1";
        super.onCreate(savedInstanceState);
    }
}
