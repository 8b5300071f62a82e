/*
 * Holds one order summary: its ID, state and status, grand total, increment ID, creation and
 * arrival times, and flags for whether it can be cancelled or refunded. Values come from the
 * constructor or a parcel and are read through getters. Two helpers turn the stored date strings
 * into display text, and each returns the raw string when it cannot parse it.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Orders implements Parcelable {
    int entityId;
    String state;
    String status;
    double grandTotal;
    String incrementId;
    String createdAt;
    String shippingArrivalDate;
    String shippingArrivalSlot;
    /**
     * These flags travel in parcels as single bytes, 1 for true and 0 for false.
     */
    boolean canCancel;
    boolean canRefund;

    public Orders(int entityId, String state, String status, double grandTotal, String incrementId, String createdAt, String shippingArrivalDate, String shippingArrivalSlot, boolean canCancel, boolean canRefund) {
        this.entityId = entityId;
        this.state = state;
        this.status = status;
        this.grandTotal = grandTotal;
        this.incrementId = incrementId;
        this.createdAt = createdAt;
        this.shippingArrivalDate = shippingArrivalDate;
        this.shippingArrivalSlot = shippingArrivalSlot;
        this.canCancel = canCancel;
        this.canRefund = canRefund;
    }

    /**
     * Reads in the same order and types that writeToParcel writes. The two boolean flags come last
     * as bytes, and any nonzero byte is true.
     */
    protected Orders(Parcel in) {
        entityId = in.readInt();
        state = in.readString();
        status = in.readString();
        grandTotal = in.readDouble();
        incrementId = in.readString();
        createdAt = in.readString();
        shippingArrivalDate = in.readString();
        shippingArrivalSlot = in.readString();
        canCancel = in.readByte() != 0;
        canRefund = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Orders> CREATOR = new Parcelable.Creator<Orders>() {
        @Override
        public Orders createFromParcel(Parcel in) {
            return new Orders(in);
        }

        @Override
        public Orders[] newArray(int size) {
            return new Orders[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entityId);
        dest.writeString(state);
        dest.writeString(status);
        dest.writeDouble(grandTotal);
        dest.writeString(incrementId);
        dest.writeString(createdAt);
        dest.writeString(shippingArrivalDate);
        dest.writeString(shippingArrivalSlot);
        dest.writeByte((byte) (canCancel ? 1 : 0));
        dest.writeByte((byte) (canRefund ? 1 : 0));
    }

    public int getEntityId() {
        return entityId;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public String getIncrementId() {
        return incrementId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getShippingArrivalDate() {
        return shippingArrivalDate;
    }

    public String getShippingArrivalSlot() {
        return shippingArrivalSlot;
    }

    public boolean canCancel() {
        return canCancel;
    }

    public boolean canRefund() {
        return canRefund;
    }

    /**
     * Parses createdAt as yyyy-MM-dd HH:mm:ss and outputs month name, day, year and 12-hour time,
     * so 09:30:00 becomes 09:30 AM. On a ParseException it prints the trace and returns createdAt
     * unchanged.
     */
    public String getFormattedCreatedDate() {

        String formattedDate = createdAt;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createdAt);
            formattedDate = new SimpleDateFormat("MMM dd,yyyy hh:mm a").format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Parses only a yyyy-MM-dd date, so the parsed time is midnight. The output uses the same
     * pattern as getFormattedCreatedDate and therefore ends in 12:00 AM. Text that does not parse
     * is returned as stored.
     */
    public String getFormattedArrivalDate() {

        String formattedDate = shippingArrivalDate;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(shippingArrivalDate);
            formattedDate = new SimpleDateFormat("MMM dd,yyyy hh:mm a").format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
}
