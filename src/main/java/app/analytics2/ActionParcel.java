/*
 * Moves an identifier, request date, token and integer access mode into an Android Parcel and
 * back. writeToParcel and the Parcel constructor must handle the four values in the same order,
 * and CREATOR is what the platform uses to rebuild instances and arrays.
 */
package app.analytics2;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.FlagUtil;

public class ActionParcel implements Parcelable {

    public int accessMode;
    public String identifier;
    public String requestDate;
    public String token;

    public ActionParcel(String identifier, String requestDate, String token, int accessMode) {
        this.identifier = identifier;
        this.requestDate = requestDate;
        this.token = token;
        this.accessMode = accessMode;
    }

    public ActionParcel(Parcel in) {
        this.identifier = in.readString();
        this.requestDate = in.readString();
        this.token = in.readString();
        // The mode travels as a string: exactly "ACCESS_DATA" becomes 1, and any other string
        // becomes 2.
        this.accessMode = in.readString().equals("ACCESS_DATA") ? 1 : 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.requestDate);
        dest.writeString(this.token);
        // Written last to match the constructor's read order, as the string that FlagUtil produces
        // for the mode.
        dest.writeString(FlagUtil.toParcelValue(this.accessMode));
    }

    public static final Creator<ActionParcel> CREATOR = new Creator() {
        public ActionParcel createFromParcel(Parcel in) {
            return new ActionParcel(in);
        }

        public ActionParcel[] newArray(int size) {
            return new ActionParcel[size];
        }
    };
}
