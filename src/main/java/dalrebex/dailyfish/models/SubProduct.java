/*
 * Models one item with its own id, SKU, stock count, regular and special price and image, linked
 * to a parent record by parentId, parentName and parentSKU. Product and Recipe keep lists of these
 * and parcel them through CREATOR, so the field order shared by writeToParcel and the Parcel
 * constructor also shapes those enclosing parcels.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SubProduct implements Parcelable {

    public static final Creator<SubProduct> CREATOR = new Creator<SubProduct>() {
        @Override
        public SubProduct createFromParcel(Parcel in) {
            return new SubProduct(in);
        }

        @Override
        public SubProduct[] newArray(int size) {
            return new SubProduct[size];
        }
    };
    int entityId;
    String typeId;
    String sku;
    String name;
    int isInStock;
    int stockQty;
    String smallImage;
    double price;
    double specialPrice;
    int parentId;
    String parentName;
    String parentSKU;
    /**
     * No constructor argument sets description, so it is null until setDescription is called; it
     * is still parceled, as the last field.
     */
    String description;

    /**
     * Takes every field except description, in declaration order, which is not the order used for
     * parceling.
     */
    public SubProduct(int entityId, String typeId, String sku, String name, int isInStock, int stockQty, String smallImage, double price, double specialPrice, int parentId, String parentName, String parentSKU) {
        this.entityId = entityId;
        this.typeId = typeId;
        this.sku = sku;
        this.name = name;
        this.isInStock = isInStock;
        this.stockQty = stockQty;
        this.smallImage = smallImage;
        this.price = price;
        this.specialPrice = specialPrice;
        this.parentId = parentId;
        this.parentName = parentName;
        this.parentSKU = parentSKU;
    }

    /**
     * Reads follow writeToParcel's order, not the declaration order: price comes right after sku,
     * and name after isInStock. A mismatch would make every later field read the wrong value.
     */
    protected SubProduct(Parcel in) {
        entityId = in.readInt();
        typeId = in.readString();
        sku = in.readString();
        price = in.readDouble();
        smallImage = in.readString();
        specialPrice = in.readDouble();
        isInStock = in.readInt();
        name = in.readString();
        stockQty = in.readInt();
        parentId = in.readInt();
        parentName = in.readString();
        parentSKU = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Enclosing lists are written with writeTypedList, so this layout repeats for each SubProduct
     * inside a Product or Recipe parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entityId);
        dest.writeString(typeId);
        dest.writeString(sku);
        dest.writeDouble(price);
        dest.writeString(smallImage);
        dest.writeDouble(specialPrice);
        dest.writeInt(isInStock);
        dest.writeString(name);
        dest.writeInt(stockQty);
        dest.writeInt(parentId);
        dest.writeString(parentName);
        dest.writeString(parentSKU);
        dest.writeString(description);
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

    public int getIsInStock() {
        return isInStock;
    }

    public int getStockQty() {
        return stockQty;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Returned as stored; this class does not compare it with price or pick the lower one.
     */
    public double getSpecialPrice() {
        return specialPrice;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
