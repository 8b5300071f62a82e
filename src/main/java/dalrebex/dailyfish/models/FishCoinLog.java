/*
 * Holds one coin transaction record (its ID, amount, comment and creation time as text), passes it
 * through parcels and formats the time for display.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FishCoinLog implements Parcelable {

    int tID;
    int amount;
    String comment;
    String createdDate;

    public FishCoinLog(int tID, int amount, String comment, String createdDate) {
        this.tID = tID;
        this.amount = amount;
        this.comment = comment;
        this.createdDate = createdDate;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected FishCoinLog(Parcel in) {
        tID = in.readInt();
        amount = in.readInt();
        comment = in.readString();
        createdDate = in.readString();
    }

    public static final Creator<FishCoinLog> CREATOR = new Creator<FishCoinLog>() {
        @Override
        public FishCoinLog createFromParcel(Parcel in) {
            return new FishCoinLog(in);
        }

        @Override
        public FishCoinLog[] newArray(int size) {
            return new FishCoinLog[size];
        }
    };

    public int gettID() {
        return tID;
    }

    public int getAmount() {
        return amount;
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Parses createdDate as yyyy-MM-dd HH:mm:ss and formats it again as month name, day, year and
     * 12-hour time with AM or PM, so a time of 14:05:00 comes out as 02:05 PM. If parsing fails,
     * the stack trace is printed and the raw createdDate text is returned. Both formats use the
     * device's default locale.
     */
    public String getFormattedAddedDate() {

        String formattedDate = createdDate;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createdDate);
            formattedDate = new SimpleDateFormat("MMM dd,yyyy hh:mm a").format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tID);
        dest.writeInt(amount);
        dest.writeString(comment);
        dest.writeString(createdDate);
    }
}
