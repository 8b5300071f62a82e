/*
 * Wraps one delivery slot as a text value with a getter.
 */
package dalrebex.dailyfish.models;

public class DeliverySlots {

    public String value;
    public DeliverySlots(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
