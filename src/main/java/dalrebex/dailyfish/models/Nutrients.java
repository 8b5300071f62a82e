/*
 * Holds one nutrient row as three text values: the nutrient's name, its quantity and its daily
 * value, each read through its own getter.
 */
package dalrebex.dailyfish.models;

public class Nutrients {
    String nutrient;
    String quantity;
    String dailyvalue;


    public Nutrients (String nutrient, String quantity, String dailyvalue) {
        this.nutrient = nutrient;
        this.quantity = quantity;
        this.dailyvalue = dailyvalue;
    }
    public String getNutrient() {
        return nutrient;
    }
    public String getQuantity() {
        return quantity;
    }
    public String getDailyvalue() {
        return dailyvalue;
    }
}
