/*
 * Holds one previously ordered item as plain strings, covering the item's own ids, prices, stock
 * and images plus a parent's id, name and SKU. It is not Parcelable, and every value, including
 * prices and quantities, stays text that callers must parse themselves.
 */
package dalrebex.dailyfish.models;

public class Reorder {
    String title;
    String entity_id;
    String sku;
    String special_price;
    String type_id;
    String stock_qty;
    String is_in_stock;
    String image_url;
    /**
     * price and special_price are separate strings; this class does no conversion or comparison
     * between them.
     */
    String price;
    String parent_id;
    String parent_name;
    String parent_sku;
    String small_image;
    String ordered_qty;

    /**
     * The argument order differs from the field order: price is the second argument, right after
     * title, and ordered_qty comes last after the parent fields and small_image. Swapping two
     * string arguments compiles without error, so callers must follow this sequence.
     */
    public Reorder(String title, String price, String entity_id, String sku, String special_price,
              String type_id, String stock_qty, String is_in_stock, String image_url,
              String parent_id, String parent_name, String parent_sku, String small_image, String ordered_qty){
        this.title = title;
        this.entity_id = entity_id;
        this.sku = sku;
        this.special_price = special_price;
        this.type_id = type_id;
        this.stock_qty = stock_qty;
        this.is_in_stock = is_in_stock;
        this.image_url = image_url;
        this.price = price;
        this.parent_id = parent_id;
        this.parent_name = parent_name;
        this.parent_sku = parent_sku;
        this.small_image = small_image;
        this.ordered_qty = ordered_qty;
    }

    public String getTitle() {
        return title;
    }

    public String getEntity_id() {
        return entity_id;
    }

    public String getSku() {
        return sku;
    }

    public String getSpecial_price() {
        return special_price;
    }

    public String getType_id() {
        return type_id;
    }

    public String getStock_qty() {
        return stock_qty;
    }

    public String getIs_in_stock() {
        return is_in_stock;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getPrice() {
        return price;
    }

    public String getOrdered_qty() {
        return ordered_qty;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getParent_name() {
        return parent_name;
    }

    public String getParent_sku() {
        return parent_sku;
    }

    public String getSmall_image() {
        return small_image;
    }
}
