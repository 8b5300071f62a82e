/*
 * Describes one restaurant with an id, title, image, phone number, location text and map
 * coordinates, and passes it through an Android Parcel. The constructor sets every field and
 * getters expose them. writeToParcel and the Parcel constructor share one fixed order, with the
 * coordinates in the middle.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Restaurant implements Parcelable {

    public static final Creator<Restaurant> CREATOR = new Creator<Restaurant>() {
        @Override
        public Restaurant createFromParcel(Parcel in) {
            return new Restaurant(in);
        }

        @Override
        public Restaurant[] newArray(int size) {
            return new Restaurant[size];
        }
    };
    private int restaurant_id;
    private String title;
    private String image;
    /**
     * Coordinates are stored as separate doubles rather than a LatLng, so they are parceled with
     * writeDouble and readDouble.
     */
    private double latitude;
    private double longitude;
    private String phonenumber;
    private String location;

    public Restaurant(int restaurant_id, String title, String image, double latitude, double longitude, String phonenumber, String location) {
        this.restaurant_id = restaurant_id;
        this.title = title;
        this.image = image;
        this.latitude = latitude;
        this.longitude = longitude;
        this.phonenumber = phonenumber;
        this.location = location;
    }

    /**
     * Order must mirror writeToParcel: id, title, image, latitude, longitude, phone number,
     * location; swapping latitude and longitude would place the restaurant elsewhere without any
     * error.
     */
    protected Restaurant(Parcel in) {
        restaurant_id = in.readInt();
        title = in.readString();
        image = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        phonenumber = in.readString();
        location = in.readString();
    }

    public int getRestaurantID() {
        return restaurant_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhoneNumber() {
        return phonenumber;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(restaurant_id);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(phonenumber);
        dest.writeString(location);
    }
}
