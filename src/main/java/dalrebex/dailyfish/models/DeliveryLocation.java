/*
 * A plain bundle of public text fields for one delivery location, Serializable so it can be passed
 * whole; its coordinates stay as text.
 */
package dalrebex.dailyfish.models;

import java.io.Serializable;

public class DeliveryLocation implements Serializable {
    public String id;
    public String location;
    public String locid;
    public String hubCode;
    public String pincode;
    public String lat;
    public String lon;
    public String city;
    public String datetime;
}
