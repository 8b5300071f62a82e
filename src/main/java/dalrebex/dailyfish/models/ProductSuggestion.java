/*
 * Wraps a search string as a SearchSuggestion for the floating search view, with a flag that marks
 * it as coming from history. getBody supplies the text, and the Parcel constructor and
 * writeToParcel carry the name and then the flag.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class ProductSuggestion implements SearchSuggestion {

    public static final Creator<ProductSuggestion> CREATOR = new Creator<ProductSuggestion>() {
        @Override
        public ProductSuggestion createFromParcel(Parcel in) {
            return new ProductSuggestion(in);
        }

        @Override
        public ProductSuggestion[] newArray(int size) {
            return new ProductSuggestion[size];
        }
    };

    private String name;
    private boolean mIsHistory = false;

    private ProductSuggestion(Parcel source) {
        this.name = source.readString();
        // The flag travels as an int: writeToParcel stores 1 or 0, and any nonzero value reads
        // back as true.
        this.mIsHistory = source.readInt() != 0;
    }

    /**
     * Leaves the history flag at its default of false.
     */
    public ProductSuggestion(String suggestion) {
        this.name = suggestion;
    }

    public ProductSuggestion(String suggestion, boolean isHistory) {
        this.name = suggestion;
        this.mIsHistory = isHistory;
    }

    public void setIsHistory(boolean isHistory) {
        this.mIsHistory = isHistory;
    }

    public boolean getIsHistory() {
        return this.mIsHistory;
    }

    @Override
    public String getBody() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.mIsHistory ? 1 : 0);
    }
}
