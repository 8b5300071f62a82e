package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue category. A category with children opens as tabs, one per child; one without
 * opens as a plain product list.
 */
public class Category implements Parcelable {

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    private int id;
    private String name;
    private String image;
    private List<Category> children = new ArrayList<>();

    /**
     * No image and no children.
     */
    public Category(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * A category as the server's tree gives it (home data, category list). A null children list
     * is kept as an empty one.
     */
    public Category(String name, int id, String image, List<Category> children) {
        this.name = name;
        this.id = id;
        this.image = image;
        if (children != null) {
            this.children = children;
        }
    }

    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        image = in.readString();
        children = in.createTypedArrayList(CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the category has no image.
     */
    public String getImage() {
        return image;
    }

    /**
     * Never null; empty when the category has no children.
     */
    public List<Category> getChildren() {
        return children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeTypedList(children);
    }
}
