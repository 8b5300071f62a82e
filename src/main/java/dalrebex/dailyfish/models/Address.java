/*
 * Holds one delivery address and moves it between the server's JSON, Android parcels and the app's
 * screens. The three public constructors fill different field sets: one for a location lookup (ID,
 * postcode, city, coordinates given as text, hub and slot data), one for names and place only, and
 * one that reads a JSON object key by key. writeToParcel and the Parcel constructor must keep the
 * same field order, because each reads the value the other wrote at that position. Default billing
 * and shipping flags are stored as ints with boolean views on top, and DefaultShippingComparator
 * orders lists by the shipping flag.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import dalrebex.dailyfish.utils.CommonUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

public class Address implements Parcelable, Comparable<Address> {

    /**
     * Stays -1 unless a constructor or setId gives it a value.
     */
    private int id = -1;
    private String firstname;

    /**
     * Meant to hold TYPE_COMMERCIAL or TYPE_RESIDENTIAL; it starts as residential, and the JSON
     * constructor overwrites it with the server's integer as is.
     */
    private int residentialcommercial = TYPE_RESIDENTIAL;
    private String lastname;
    private String middlename;
    private String city;
    private String country_id;
    private String region;
    private String landmark, locations;
    /**
     * These start as empty strings, so they stay empty rather than null when the JSON constructor
     * finds no key or stops early.
     */
    private String region_id = "", telephone = "";

    public static final int TYPE_COMMERCIAL = 1;
    public static final int TYPE_RESIDENTIAL = 2;

    private String postcode;
    /**
     * The default flags use 1 for set and 0 for not set; the boolean getters treat only 1 as set.
     */
    private int is_default_billing = 0;
    private int is_default_shipping = 0;
    /**
     * Street lines in order; the setters replace the contents of this list, not the list object
     * itself.
     */
    private ArrayList<String> street = new ArrayList<>();
    private boolean saveInAddressBook = false;

    private LatLng latLng;

    private String hubCode;

    private String locid;

    /**
     * Holds the deliveryslots text from the location constructor; it is parcelled but never read
     * from JSON.
     */
    private String datetime;

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Builds an address from a location lookup. Region is fixed to kerala and the hub name goes
     * into locations. Double.parseDouble throws NumberFormatException on coordinate text that is
     * not a number and NullPointerException on null. Names, street and telephone keep their
     * defaults.
     */
    public Address(int id, String postcode, String city, String pincodeLatittude, String pincodeLongitude, String hubCode, String hubName, String locid, String deliveryslots) {
        this.id = id;
        this.city = city;
        this.postcode = postcode;
        this.region = "kerala";
        this.locations = hubName;
        this.hubCode = hubCode;
        Log.d("BBBBB", "Address: " + pincodeLatittude + "  " + pincodeLongitude);
        latLng = new LatLng(Double.parseDouble(pincodeLatittude), Double.parseDouble(pincodeLongitude));
        this.locid = locid;
        this.datetime = deliveryslots;
    }

    /**
     * Fills only the name and place fields, so street stays empty and latLng stays null.
     */
    public Address(String firstName, String lastName, String city, String countryId, String region, String zipCode) {
        this.firstname = firstName;
        this.lastname = lastName;
        this.city = city;
        this.country_id = countryId;
        this.region = region;
        this.postcode = zipCode;
    }

    /**
     * Reads the keys in the order below inside one try block. The first missing or mistyped key
     * throws a JSONException that is swallowed, so fields read before it keep their values and the
     * rest keep their defaults. For example, an object without latitude leaves latLng, telephone
     * and middlename unset. Only lastname, region_id and region are checked with has first.
     */
    public Address(JSONObject addressObj) {
        try {
            this.is_default_shipping = addressObj.getInt("is_default_shipping");
            this.is_default_billing = addressObj.getInt("is_default_billing");
            this.id = addressObj.getInt("entity_id");
            this.firstname = addressObj.getString("firstname");
            if (addressObj.has("lastname"))
                this.lastname = addressObj.getString("lastname");
            // The street array is fetched again on every pass. If the street key is missing,
            // parsing ends here, before city is read.
            for (int i = 0; i < addressObj.getJSONArray("street").length(); i++) {
                street.add(addressObj.getJSONArray("street").getString(i));
            }
            if (addressObj.has("region_id"))
                this.region_id = addressObj.getString("region_id");
            this.city = addressObj.getString("city");
            if (addressObj.has("region"))
                this.region = addressObj.getString("region");

            this.postcode = addressObj.getString("postcode");
            this.landmark = addressObj.getString("landmark");
            this.locations = addressObj.getString("locations");
            this.country_id = addressObj.getString("country_id");
            this.residentialcommercial = addressObj.getInt("residentialcommercial");
            latLng = new LatLng(addressObj.getDouble("latitude"), addressObj.getDouble("longitude"));

            this.telephone = addressObj.getString("telephone");
            this.middlename = addressObj.getString("middlename");
        } catch (Exception e) {
        }

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field
     * needs the same change in both places, or every later value lands in the wrong field.
     */
    protected Address(Parcel in) {
        this.id = in.readInt();
        this.residentialcommercial = in.readInt();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.middlename = in.readString();
        this.locations = in.readString();
        this.landmark = in.readString();
        this.city = in.readString();
        this.country_id = in.readString();
        this.region = in.readString();
        this.postcode = in.readString();
        this.telephone = in.readString();
        this.region_id = in.readString();
        this.is_default_billing = in.readInt();
        this.is_default_shipping = in.readInt();
        // LatLng is itself Parcelable and needs its own class loader to be rebuilt.
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.street = in.createStringArrayList();
        // The flag travels as one byte, and any nonzero value means true.
        this.saveInAddressBook = in.readByte() != 0;
        this.hubCode = in.readString();
        this.locid = in.readString();
        this.datetime = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.residentialcommercial);
        dest.writeString(this.firstname);
        dest.writeString(this.lastname);
        dest.writeString(this.middlename);
        dest.writeString(this.locations);
        dest.writeString(this.landmark);
        dest.writeString(this.city);
        dest.writeString(this.country_id);
        dest.writeString(this.region);
        dest.writeString(this.postcode);
        dest.writeString(this.telephone);
        dest.writeString(this.region_id);
        dest.writeInt(this.is_default_billing);
        dest.writeInt(this.is_default_shipping);
        dest.writeParcelable(this.latLng, flags);
        dest.writeStringList(this.street);
        dest.writeByte(this.saveInAddressBook ? (byte) 1 : (byte) 0);
        dest.writeString(this.hubCode);
        dest.writeString(this.locid);
        dest.writeString(this.datetime);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Same as calling the JSON constructor, including its silent stop on a bad key.
     */
    public static Address getAddressFromJSON(JSONObject obj) {
        return new Address(obj);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstname = firstName;
    }

    public String getFirstName() {
        return this.firstname;
    }

    public void setMiddlename(String middlename) {
        this.middlename = middlename;
    }

    public String getMiddlename() {
        return this.middlename;
    }

    public void setLastname(String lastName) {
        this.lastname = lastName;
    }

    public String getLastname() {
        return this.lastname;
    }

    /**
     * Joins the two names with one space; Java string concatenation renders a null part as the
     * text null.
     */
    public String getName() {
        return this.firstname + " " + this.lastname;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return this.city;
    }

    public void setCountry_id(String cntryId) {
        this.country_id = cntryId;
    }

    public String getCountry_id() {
        return this.country_id;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return this.region;
    }

    public void setPostcode(String zip) {
        this.postcode = zip;
    }

    public String getPostcode() {
        return this.postcode;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelephone() {
        return this.telephone;
    }

    public void setRegionId(String regionId) {
        this.region_id = regionId;
    }

    public String getRegionId() {
        return this.region_id;
    }

    /**
     * Clears before copying, so passing the list returned by getStreetArray empties it, because
     * both are the same object.
     */
    public void setStreetArray(ArrayList<String> streets) {
        this.street.clear();
        this.street.addAll(streets);
    }

    public void setStreetString(String streets) {
        this.street.clear();
        this.street.add(streets);
    }

    /**
     * Returns the internal list itself, so any change a caller makes shows up in this address.
     */
    public ArrayList<String> getStreetArray() {
        return this.street;
    }

    /**
     * Joins street lines with newlines. A line that fails CommonUtils.isValidString adds no text
     * but still gets its separator, so lines A, an invalid one and B give A, a blank line, then B.
     */
    public String getStreetString() {
        if (this.street.size() <= 0) {
            return "";
        }
        String addressString = "";
        for (int i = 0; i < this.street.size(); i++) {
            if (i != 0) {
                addressString += "\n";
            }
            if (CommonUtils.isValidString(this.street.get(i))) {
                addressString += this.street.get(i);
            }
        }
        return addressString;
    }

    public void setIs_default_billing(int is_default_billing) {
        this.is_default_billing = is_default_billing;
    }

    /**
     * Maps true to 1 and false to 0, the values getIsDefaultBillingBool checks.
     */
    public void setIsDefaultBilling(boolean is_default_billing) {
        if (is_default_billing) {
            this.is_default_billing = 1;
        } else {
            this.is_default_billing = 0;
        }

    }

    public void setIs_default_shipping(int is_default_shipping) {
        this.is_default_shipping = is_default_shipping;
    }

    public void setIs_default_shipping(boolean is_default_shipping) {
        if (is_default_shipping)
            this.is_default_shipping = 1;
        else
            this.is_default_shipping = 0;
    }

    public int getIs_default_billing() {
        return this.is_default_billing;
    }

    public int getIs_default_shipping() {
        return this.is_default_shipping;
    }

    /**
     * Any stored value other than 1, such as 2 passed to setIs_default_billing(int), reads as
     * false.
     */
    public boolean getIsDefaultBillingBool() {
        return this.is_default_billing == 1;
    }

    public boolean getIsDefaultShippingBool() {
        return this.is_default_shipping == 1;
    }

    public void setSaveInAddressBook(boolean saveInAddressBook) {
        this.saveInAddressBook = saveInAddressBook;
    }

    public boolean isSaveInAddressBook() {
        return saveInAddressBook;
    }

    /**
     * Integer form of saveInAddressBook: 1 for true, 0 for false.
     */
    public int getSaveInAddressBook() {
        if (this.saveInAddressBook) return 1;
        return 0;
    }

    public int getResidentialCommercial() {
        return this.residentialcommercial;
    }

    /**
     * A residentialcommercial value other than 1 or 2 makes both this and isCommercialAddress
     * false.
     */
    public boolean isResidentialAddress() {
        return this.residentialcommercial == TYPE_RESIDENTIAL;
    }

    public boolean isCommercialAddress() {
        return this.residentialcommercial == TYPE_COMMERCIAL;
    }

    public void setResidentialCommercial(int residentialcommercial) {
        this.residentialcommercial = residentialcommercial;
    }

    public void setLocations(String locations) {
        this.locations = locations;
    }

    public String getLocations() {
        return this.locations;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getLandmark() {
        return this.landmark;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setLatLng(double latitude, double longitude) {
        this.latLng = new LatLng(latitude, longitude);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int compareTo(Address o) {
        return 0;
    }

    public String getHubCode() {
        return hubCode;
    }

    public void setHubCode(String hubCode) {
        this.hubCode = hubCode;
    }

    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    // Sorts default shipping addresses first.
    public static class DefaultShippingComparator implements Comparator<Address> {

        /**
         * Returns -1 when o1 has the shipping flag, otherwise 1 when o2 has it, otherwise 0. For
         * example, a default address compared with a plain one gives -1, so the default sorts
         * first.
         */
        @Override
        public int compare(Address o1, Address o2) {
            boolean o1_default = o1.getIsDefaultShippingBool();
            boolean o2_default = o2.getIsDefaultShippingBool();
            if (o1_default)
                return -1;
            else if (o2_default)
                return 1;
            else
                return 0;
        }
    }
}
