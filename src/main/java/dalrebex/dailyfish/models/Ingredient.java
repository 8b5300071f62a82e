package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ingredient line of a recipe: its name and the quantity text, e.g. "Onion", "2 medium".
 */
public class Ingredient implements Parcelable {

    public static final Creator<Ingredient> CREATOR = new Creator<Ingredient>() {
        @Override
        public Ingredient createFromParcel(Parcel in) {
            return new Ingredient(in);
        }

        @Override
        public Ingredient[] newArray(int size) {
            return new Ingredient[size];
        }
    };

    private String ingredient;
    private String quantity;

    public Ingredient(String ingredient, String quantity) {
        this.ingredient = ingredient;
        this.quantity = quantity;
    }

    protected Ingredient(Parcel in) {
        ingredient = in.readString();
        quantity = in.readString();
    }

    public String getIngredient() {
        return ingredient;
    }

    public String getQuantity() {
        return quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ingredient);
        dest.writeString(quantity);
    }
}
