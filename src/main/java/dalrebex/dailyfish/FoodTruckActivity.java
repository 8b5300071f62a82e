package dalrebex.dailyfish;

import android.os.Bundle;

/**
 * The food truck: the food-truck static page, listed as PrivacyPolicyActivity lists its page.
 */
public class FoodTruckActivity extends PrivacyPolicyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pageAction = "foodtruck";
        pageValue = "0";
        super.onCreate(savedInstanceState);
    }
}
