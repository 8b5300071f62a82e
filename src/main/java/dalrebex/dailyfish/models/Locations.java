package dalrebex.dailyfish.models;

/**
 * A saved delivery address in short: its id (sent as "addressid" when it is chosen), city and
 * location (area) name.
 */
public class Locations {

    private int addressId;
    private String city;
    private String location;

    public Locations(int addressId, String city, String location) {
        this.addressId = addressId;
        this.city = city;
        this.location = location;
    }

    public int getAddressId() {
        return addressId;
    }

    public String getCity() {
        return city;
    }

    public String getLocation() {
        return location;
    }
}
