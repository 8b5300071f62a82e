package dalrebex.dailyfish.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * SUCCESS_RESULT and FAILURE_RESULT are the result codes passed to the receiver; the bundle
     * holds the address under LOCATION_DATA_ADDRESS and the echoed flag under LOCATION_USER_FLAG.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String LOCATION_DATA_ADDRESS = "location_data_extra";
    public static final String LOCATION_USER_FLAG = "location_data_flag";
    private static final String ACTION_GEOCODE = "dalrebex.dailyfish.sync.action.GEOCODE";

    private static final String EXTRA_RECEIVER = "dalrebex.dailyfish.sync.extra.RECEIVER";
    private static final String EXTRA_LATLNG = "dalrebex.dailyfish.sync.extra.LATLNG";
    private static final String EXTRA_USER_FLAG = "dalrebex.dailyfish.sync.extra.USER_FLAG";

    protected ResultReceiver mReceiver;
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }
    /**
     * Starts this service to perform action Geocode . If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    @Deprecated
    public static void startActionGeoCode(Context context, ResultReceiver receiver, LatLng latLng) {
        // This overload puts no user flag, so the handler reads it as false.
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.setAction(ACTION_GEOCODE);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_LATLNG, latLng);
        context.startService(intent);
    }
    /**
     * Starts this service to perform action Geocode . If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionGeoCode(Context context, ResultReceiver receiver, LatLng latLng, Boolean userFlag) {
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.setAction(ACTION_GEOCODE);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_LATLNG, latLng);
        intent.putExtra(EXTRA_USER_FLAG,userFlag);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GEOCODE.equals(action)) {
                // The receiver is kept in a field for deliverResultToReceiver and is replaced by
                // each new intent.
                mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                handleActionGeoCode(intent.getParcelableExtra(EXTRA_LATLNG),intent.getBooleanExtra(EXTRA_USER_FLAG,false));
            }
        }
    }

    /**
     * Handle action Geocode in the provided background thread with the provided
     * parameters.
     */
    private void handleActionGeoCode(LatLng latLng , Boolean userFlag) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // At most one address is requested; an empty list makes get(0) throw, which is caught
            // below and reported as a failure, as is a missing LatLng.
            List<Address> addresses =geocoder.getFromLocation(latLng.latitude,latLng.longitude,1);
            Address address = addresses.get(0);
            deliverResultToReceiver(SUCCESS_RESULT, address,userFlag);

        } catch (IOException ioException) {
        // Catch network or other I/O problems
            deliverResultToReceiver(FAILURE_RESULT, null,userFlag);
        } catch (Exception e) {
            deliverResultToReceiver(FAILURE_RESULT, null,userFlag);
        }
    }
    /**
     * A failure sends a null address. The flag is echoed either way, so the caller can tell which
     * request the result answers.
     */
    private void deliverResultToReceiver(int resultCode, Address address,Boolean userFlag) {
        try {
            // Create a data bundle to hold the result
            Bundle bundle = new Bundle();
            // Add some data the bundle
            bundle.putParcelable(LOCATION_DATA_ADDRESS, address);
            // userFlag comes from getBooleanExtra with a default, so it is never null here.
            bundle.putBoolean(LOCATION_USER_FLAG,userFlag);
            // Send the result to the receiver
            mReceiver.send(resultCode, bundle);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
