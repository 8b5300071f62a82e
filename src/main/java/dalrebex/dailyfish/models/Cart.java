/*
 * Holds one cart line: the item's ID, SKU, price, stock count, stock flag and image, its parent
 * product's ID, name and SKU, and the quantity. Values come in through the eleven-argument
 * constructor or a parcel and are read only through getters. There are no setters, so a changed
 * quantity needs a new instance.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Cart implements Parcelable {

    int entityId;
    String sku;
    double price;
    int stockQty;
    String smallImage;
    /**
     * The stock state is kept as the int the caller gave; this class never turns it into a
     * boolean.
     */
    int isInStock;
    int parentId;
    String parentName;
    String parentSKU;
    String name;
    int qty;

    public Cart(int entityId, String sku, double price, int stockQty, String smallImage, int isInStock, int parentId, String parentName, String parentSKU, String name, int qty) {
        this.entityId = entityId;
        this.sku = sku;
        this.price = price;
        this.stockQty = stockQty;
        this.smallImage = smallImage;
        this.isInStock = isInStock;
        this.parentId = parentId;
        this.parentName = parentName;
        this.parentSKU = parentSKU;
        this.name = name;
        this.qty = qty;
    }

    /**
     * Reads each field in the same order and type that writeToParcel writes, mixing ints, strings
     * and one double. A mismatch in type or order shifts every later field.
     */
    protected Cart(Parcel in) {
        entityId = in.readInt();
        sku = in.readString();
        price = in.readDouble();
        stockQty = in.readInt();
        smallImage = in.readString();
        isInStock = in.readInt();
        parentId = in.readInt();
        parentName = in.readString();
        parentSKU = in.readString();
        name = in.readString();
        qty = in.readInt();
    }

    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel in) {
            return new Cart(in);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    public int getEntityId() {
        return entityId;
    }

    public String getSku() {
        return sku;
    }

    public double getPrice() {
        return price;
    }

    public int getStockQty() {
        return stockQty;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public int getIsInStock() {
        return isInStock;
    }

    public int getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentSKU() {
        return parentSKU;
    }

    public String getName() {
        return name;
    }

    public int getQty() {
        return qty;
    }

    /**
     * The write order here defines the parcel layout that the Parcel constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entityId);
        dest.writeString(sku);
        dest.writeDouble(price);
        dest.writeInt(stockQty);
        dest.writeString(smallImage);
        dest.writeInt(isInStock);
        dest.writeInt(parentId);
        dest.writeString(parentName);
        dest.writeString(parentSKU);
        dest.writeString(name);
        dest.writeInt(qty);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
