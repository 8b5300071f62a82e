/*
 * Holds one place result as plain strings plus a LatLng so it can travel between Android
 * components as a Parcelable. It is built either from explicit values or from a Places Place,
 * whose CharSequence fields are cast to String. The Parcel constructor and writeToParcel must read
 * and write the four fields in the same order.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacesSuggestion implements Parcelable {

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel;
     * newArray only allocates an array of null slots.
     */
    public static final Creator<PlacesSuggestion> CREATOR = new Creator<PlacesSuggestion>() {
        @Override
        public PlacesSuggestion createFromParcel(Parcel in) {
            return new PlacesSuggestion(in);
        }

        @Override
        public PlacesSuggestion[] newArray(int size) {
            return new PlacesSuggestion[size];
        }
    };

    private String address, attribution, name;
    private LatLng latLng;

    public PlacesSuggestion(String address, String attribution, LatLng latLng, String name) {
        this.address = address;
        this.attribution = attribution;
        this.latLng = latLng;
        this.name = name;
    }

    public PlacesSuggestion(Place place) {
        this.address = (String) place.getAddress();
        this.attribution = (String) place.getAttributions();
        this.latLng = place.getLatLng();
        this.name = (String) place.getName();
    }

    protected PlacesSuggestion(Parcel in) {
        address = in.readString();
        attribution = in.readString();
        // LatLng is itself Parcelable, so its class loader is passed to let the nested object be
        // recreated.
        latLng = in.readParcelable(LatLng.class.getClassLoader());
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(attribution);
        dest.writeParcelable(latLng, flags);
        dest.writeString(name);
    }

    public CharSequence getAddress() {
        return address;
    }

    public CharSequence getAttribution() {
        return attribution;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
