/*
 * Records one referral points entry, with its source, points added, available points, date and
 * info text, and passes it between Android components as a Parcelable. Values arrive only through
 * the full constructor and are read back through getters, and getFormattedAddedDate turns the
 * stored date string into a display form. The Parcel constructor reads the five fields in the same
 * order writeToParcel writes them.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReferralLog implements Parcelable {

    public static final Creator<ReferralLog> CREATOR = new Creator<ReferralLog>() {
        @Override
        public ReferralLog createFromParcel(Parcel in) {
            return new ReferralLog(in);
        }

        @Override
        public ReferralLog[] newArray(int size) {
            return new ReferralLog[size];
        }
    };
    String comeFrom;
    int availablePoints;
    int pointsAdded;
    /**
     * Kept as raw text; the date is only parsed when getFormattedAddedDate is called, so a
     * malformed value is stored without complaint.
     */
    String addedDate;
    String info;

    public ReferralLog(String comeFrom, int availablePoints, int pointsAdded, String addedDate, String info) {
        this.comeFrom = comeFrom;
        this.availablePoints = availablePoints;
        this.pointsAdded = pointsAdded;
        this.addedDate = addedDate;
        this.info = info;
    }

    /**
     * Strings and ints are read back in exactly the order written: comeFrom, availablePoints,
     * pointsAdded, addedDate, info. Swapping the two int reads would silently exchange the point
     * values.
     */
    protected ReferralLog(Parcel in) {
        comeFrom = in.readString();
        availablePoints = in.readInt();
        pointsAdded = in.readInt();
        addedDate = in.readString();
        info = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comeFrom);
        dest.writeInt(availablePoints);
        dest.writeInt(pointsAdded);
        dest.writeString(addedDate);
        dest.writeString(info);
    }

    public String getComeFrom() {
        return comeFrom;
    }

    public int getAvailablePoints() {
        return availablePoints;
    }

    public int getPointsAdded() {
        return pointsAdded;
    }

    public String getAddedDate() {
        return addedDate;
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" to "MMM dd,yyyy hh:mm a", a 12-hour time with an AM/PM
     * marker. If addedDate does not parse, the raw string is returned unchanged.
     */
    public String getFormattedAddedDate() {
        String returnValue = addedDate;
        try {
            Date oldDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(addedDate);
            returnValue = new SimpleDateFormat("MMM dd,yyyy hh:mm a").format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public String getInfo() {
        return info;
    }
}
