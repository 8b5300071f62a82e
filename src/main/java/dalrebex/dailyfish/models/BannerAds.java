/*
 * Holds one banner's title, image, target path and parameters, and passes them through Android
 * parcels.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerAds implements Parcelable {
    String image;
    String title;
    String pathTo;
    String params;

    /**
     * Note the argument order: title comes before image here, while the fields declare image
     * first.
     */
    public BannerAds(String title, String image, String pathTo, String params) {
        this.image = image;
        this.title = title;
        this.pathTo = pathTo;
        this.params = params;
    }

    /**
     * Reads title, image, pathTo and params in the order writeToParcel writes them; the two
     * methods must change together.
     */
    protected BannerAds(Parcel in) {
        this.title = in.readString();
        this.image = in.readString();
        this.pathTo = in.readString();
        this.params = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.pathTo);
        dest.writeString(this.params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BannerAds> CREATOR = new Creator<BannerAds>() {
        @Override
        public BannerAds createFromParcel(Parcel source) {
            return new BannerAds(source);
        }

        @Override
        public BannerAds[] newArray(int size) {
            return new BannerAds[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
    public String getPathTo() {
        return pathTo;
    }
    public String getParams() {
        return params;
    }
}
