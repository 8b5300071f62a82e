/*
 * Models a catalog product with its prices and a list of SubProduct children, and ships the whole
 * tree through an Android Parcel. Instances are filled by the main constructor and, separately, by
 * setDescription and add. writeToParcel and the Parcel constructor use the same field order,
 * ending with the children written and read through SubProduct.CREATOR.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Product implements Parcelable {

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
    int entityId;
    String typeId;
    String sku;
    String name;
    String localName;
    /**
     * Stock state is kept as an int, copied through unchanged by both the constructor and the
     * Parcel path.
     */
    int isInStock;
    String imageUrl;
    double regularPriceWithTax;
    double regularPriceWithoutTax;
    /**
     * No constructor except the Parcel one sets this, so it stays null until setDescription is
     * called.
     */
    String description;
    /**
     * Starts empty so add works on a fresh instance; the Parcel constructor replaces it with the
     * list read from the Parcel.
     */
    private ArrayList<SubProduct> children = new ArrayList<>();

    public Product(int entityId, String typeId, String sku, String name, String localName, int isInStock, String imageUrl, double regularPriceWithTax, double regularPriceWithoutTax) {
        this.entityId = entityId;
        this.typeId = typeId;
        this.sku = sku;
        this.name = name;
        this.localName = localName;
        this.isInStock = isInStock;
        this.imageUrl = imageUrl;
        this.regularPriceWithTax = regularPriceWithTax;
        this.regularPriceWithoutTax = regularPriceWithoutTax;
    }

    protected Product(Parcel in) {
        entityId = in.readInt();
        typeId = in.readString();
        sku = in.readString();
        name = in.readString();
        localName = in.readString();
        isInStock = in.readInt();
        imageUrl = in.readString();
        regularPriceWithTax = in.readDouble();
        regularPriceWithoutTax = in.readDouble();
        description = in.readString();
        // Must come last to mirror writeToParcel, which writes the children after the description;
        // reordering either side would shift every later read.
        children = in.createTypedArrayList(SubProduct.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entityId);
        dest.writeString(typeId);
        dest.writeString(sku);
        dest.writeString(name);
        dest.writeString(localName);
        dest.writeInt(isInStock);
        dest.writeString(imageUrl);
        dest.writeDouble(regularPriceWithTax);
        dest.writeDouble(regularPriceWithoutTax);
        dest.writeString(description);
        dest.writeTypedList(children);
    }

    public void add(SubProduct subproduct) {
        children.add(subproduct);
    }

    public int getEntityId() {
        return entityId;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getLocalName() {
        return localName;
    }

    public int getIsInStock() {
        return isInStock;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public double getRegularPriceWithTax() {
        return regularPriceWithTax;
    }

    public double getRegularPriceWithoutTax() {
        return regularPriceWithoutTax;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this product and
     * in what it later writes to a Parcel.
     */
    public ArrayList<SubProduct> getChildren() {
        return children;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
