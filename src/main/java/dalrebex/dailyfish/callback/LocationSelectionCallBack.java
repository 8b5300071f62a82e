package dalrebex.dailyfish.callback;

import dalrebex.dailyfish.models.Address;

/**
 * Reports the delivery location the user confirmed in a location list.
 */
public interface LocationSelectionCallBack {
    void onLocationSelected(Address address);
}
