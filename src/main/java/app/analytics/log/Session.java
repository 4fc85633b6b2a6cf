/*
 * Holds one analytics session: a local id taken from the creation time in milliseconds, its start
 * and end dates, its logs, and device and app details captured at creation. A session is built
 * new, read from a database cursor, or rebuilt from a Parcel, and save inserts it as a row of the
 * sessions table. Writing and reading a Parcel must keep the same field order, with a marker byte
 * saying whether an end date follows. getEndDate derives the end from the attached logs and caches
 * it in endDate, which parceling, equality and toString then include.
 */
package app.analytics.log;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.SdkState;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;
import app.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public final class Session implements Parcelable {

    /**
     * 0 for a newly built session. It is read from the _id column when loaded from a cursor, and
     * save does not write it.
     */
    public final long databaseId;

    public final Logger logger = new Logger(Session.class);

    /**
     * Null for a newly built session and filled only from the session_id column when loaded. save
     * does not write it.
     */
    public String sessionId = null;

    /**
     * Key used to find the session row and its logs, as in the update by session_local_id and
     * getLogs in the log processor.
     */
    public final long sessionLocalId;

    public final Date startDate;

    public boolean closed = false;

    /**
     * Null for new and cursor-loaded sessions until a caller assigns it. A session rebuilt from a
     * Parcel always gets a non-null list.
     */
    public List<LogEntry> logs;

    public final String appVersion;
    public final int sessionTimeOut;
    public final int buildNumber;
    public final String osVersion;
    public final String languageCode;
    public final String countryCode;
    /**
     * Offset from UTC in seconds, not milliseconds.
     */
    public final int timeZoneOffset;
    public final String timeZoneName;
    public final String sdkVersion;
    public final int mobileCountryCode;
    public final int mobileNetworkCode;
    public final boolean isOptIn;

    public Session(int sessionTimeOut, boolean isOptIn) {
        this.databaseId = 0;
        // Start date and local id share the same millisecond, so two sessions built within one
        // millisecond get the same local id.
        this.sessionLocalId = System.currentTimeMillis();
        this.startDate = new Date(this.sessionLocalId);
        PackageInfo packageInfo = SdkState.INSTANCE.getPackageInfo();
        this.appVersion = packageInfo != null ? packageInfo.versionName : null;
        this.sessionTimeOut = sessionTimeOut;
        packageInfo = SdkState.INSTANCE.getPackageInfo();
        // The package info is fetched a second time, and the build number falls back to -1 when
        // none is available.
        this.buildNumber = packageInfo != null ? packageInfo.versionCode : -1;
        this.osVersion = SdkState.osVersion;
        this.languageCode = SdkState.getLocale();
        this.countryCode = SdkState.getCountryCode();
        // getOffset returns milliseconds at the current instant, including any daylight saving.
        // For example, a zone two hours ahead gives 7200000 / 1000 = 7200.
        this.timeZoneOffset = TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
        this.timeZoneName = TimeZone.getDefault().getID();
        this.sdkVersion = "7.3.0";
        // Mobile country and network codes come from the current resource configuration, where
        // Android uses 0 when a code is undefined.
        this.mobileCountryCode = SdkState.INSTANCE.context.getResources().getConfiguration().mcc;
        this.mobileNetworkCode = SdkState.INSTANCE.context.getResources().getConfiguration().mnc;
        this.isOptIn = isOptIn;
    }

    /**
     * Returns a new list holding only logs whose sent flag is false, in list order. When logs is
     * null the result is an empty list, never null.
     */
    public List<LogEntry> getActiveLogs() {
        List logEntries = new ArrayList();
        if (this.logs == null) {
            return logEntries;
        } else {
            Iterator iterator = this.logs.iterator();

            while (iterator.hasNext()) {
                LogEntry log = (LogEntry) iterator.next();
                if (!log.sent) {
                    logEntries.add(log);
                }
            }

            return logEntries;
        }
    }

    /**
     * Null until getEndDate runs or a parceled end date is read back.
     */
    public Date endDate;

    /**
     * Returns the date of the first end-session log in list order if one exists. Otherwise it
     * returns the date of the last log in list order, or the start date when there are no logs,
     * and stores the result in endDate. For example, logs dated 10:00 and 10:05 with no
     * end-session log give 10:05, even if the list were not sorted by time.
     */
    public Date getEndDate() {
        long time = this.startDate.getTime();
        if (this.logs != null && !this.logs.isEmpty()) {
            for (LogEntry log : this.logs) {
                if ("FALogNameEndSession".equals(log.name)) {
                    return this.endDate = log.date;
                }
                time = log.date.getTime();
            }
        } else {
            logger.log(StringUtils.startBuilder("empty session found with id : ").append(this.sessionLocalId).toString(), 4);
        }
        return this.endDate = new Date(time);
    }

    /**
     * The cursor must be positioned on a sessions row holding every column read here. Logs and
     * endDate stay null.
     */
    public Session(Cursor cursor) {
        this.closed = false;
        this.databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.sessionLocalId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
        this.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
        this.startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
        this.closed = cursor.getInt(cursor.getColumnIndex("closed")) > 0;
        this.appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
        this.sessionTimeOut = cursor.getInt(cursor.getColumnIndex("sessionTimeOut"));
        this.buildNumber = cursor.getInt(cursor.getColumnIndex("buildNumber"));
        this.osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
        this.languageCode = cursor.getString(cursor.getColumnIndex("languageCode"));
        this.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
        this.timeZoneOffset = cursor.getInt(cursor.getColumnIndex("timeZoneOffset"));
        this.timeZoneName = cursor.getString(cursor.getColumnIndex("timeZoneName"));
        this.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
        this.mobileCountryCode = cursor.getInt(cursor.getColumnIndex("mobileCountryCode"));
        this.mobileNetworkCode = cursor.getInt(cursor.getColumnIndex("mobileNetworkCode"));
        this.isOptIn = cursor.getInt(cursor.getColumnIndex("is_opt_in")) > 0;
    }

    public static final Creator CREATOR = new Creator() {
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one side must be
     * mirrored on the other, or every later field is read from the wrong bytes.
     */
    public Session(Parcel parcel) {
        this.closed = false;
        this.databaseId = parcel.readLong();
        this.sessionLocalId = parcel.readLong();
        this.sessionId = parcel.readString();
        this.startDate = new Date(parcel.readLong());
        // A marker byte of 1 means no end date was written
        if (parcel.readByte() != 1) {
            this.endDate = new Date(parcel.readLong());
        }

        this.closed = parcel.readInt() == 1;
        this.logs = new ArrayList();
        // LogEntry's class loader is passed so the parcelable log entries can be recreated.
        parcel.readList(this.logs, LogEntry.class.getClassLoader());
        this.appVersion = parcel.readString();
        this.sessionTimeOut = parcel.readInt();
        this.buildNumber = parcel.readInt();
        this.osVersion = parcel.readString();
        this.languageCode = parcel.readString();
        this.countryCode = parcel.readString();
        this.timeZoneOffset = parcel.readInt();
        this.timeZoneName = parcel.readString();
        this.sdkVersion = parcel.readString();
        this.mobileCountryCode = parcel.readInt();
        this.mobileNetworkCode = parcel.readInt();
        this.isOptIn = parcel.readInt() == 1;
    }

    /**
     * Inserts a new row under the database lock, the same monitor the log processor uses. The
     * databaseId, sessionId, endDate and logs fields are not stored.
     */
    public boolean save(CampaignDataStore database) {
        synchronized (database) {
            ContentValues values = new ContentValues();
            values.put("start_date", this.startDate.getTime());
            values.put("session_local_id", this.sessionLocalId);
            values.put("closed", this.closed ? 1 : 0);
            values.put("appVersion ", this.appVersion);
            values.put("sessionTimeOut ", this.sessionTimeOut);
            values.put("buildNumber ", this.buildNumber);
            values.put("osVersion ", this.osVersion);
            values.put("languageCode ", this.languageCode);
            values.put("countryCode ", this.countryCode);
            values.put("timeZoneOffset ", this.timeZoneOffset);
            values.put("timeZoneName ", this.timeZoneName);
            values.put("sdkVersion ", this.sdkVersion);
            values.put("mobileCountryCode ", this.mobileCountryCode);
            values.put("mobileNetworkCode ", this.mobileNetworkCode);
            values.put("is_opt_in ", this.isOptIn ? 1 : 0);
            long id = database.getDatabase().insert("sessions", null, values);
            // The insert reports -1 when the row could not be added, so false means nothing was
            // saved.
            return id != -1;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(databaseId);
        parcel.writeLong(sessionLocalId);
        parcel.writeString(sessionId);
        parcel.writeLong(this.startDate.getTime());
        // Writes 0 when an end date follows and 1 when it does not, which is what the reading
        // constructor tests.
        parcel.writeByte((byte) (this.endDate != null ? 0 : 1));
        if (this.endDate != null) {
            parcel.writeLong(this.endDate.getTime());
        }
        parcel.writeInt(this.closed ? 1 : 0);
        parcel.writeList(this.logs);
        parcel.writeString(this.appVersion);
        parcel.writeInt(sessionTimeOut);
        parcel.writeInt(buildNumber);
        parcel.writeString(osVersion);
        parcel.writeString(this.languageCode);
        parcel.writeString(this.countryCode);
        parcel.writeInt(timeZoneOffset);
        parcel.writeString(this.timeZoneName);
        parcel.writeString(sdkVersion);
        parcel.writeInt(mobileCountryCode);
        parcel.writeInt(mobileNetworkCode);
        parcel.writeInt(isOptIn ? 1 : 0);
    }

    /**
     * Compares every data field, including endDate and the full logs list. Two copies of one
     * session can therefore differ once getEndDate has been called on only one of them.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && Session.class == obj.getClass()) {
            Session session2 = (Session) obj;
            if (this.databaseId != session2.databaseId
                    || this.sessionLocalId != session2.sessionLocalId
                    || this.closed != session2.closed
                    || this.sessionTimeOut != session2.sessionTimeOut
                    || this.buildNumber != session2.buildNumber
                    || this.timeZoneOffset != session2.timeZoneOffset
                    || this.mobileCountryCode != session2.mobileCountryCode
                    || this.mobileNetworkCode != session2.mobileNetworkCode) {
                return false;
            } else {
                // sessionId, endDate, logs, appVersion and countryCode are compared null-safely:
                // two nulls match, and a null never matches a non-null value.
                String id = this.sessionId;
                if (this.sessionId != null) {
                    if (!id.equals(session2.sessionId)) {
                        return false;
                    }
                } else if (session2.sessionId != null) {
                    return false;
                }

                if (this.startDate.getTime() != session2.startDate.getTime()) {
                    return false;
                } else {
                    if (this.endDate != null) {
                        if (!this.endDate.equals(session2.endDate)) {
                            return false;
                        }
                    } else if (session2.endDate != null) {
                        return false;
                    }

                    if (this.logs != null) {
                        // List equality depends on order and on LogEntry.equals for each element.
                        if (!this.logs.equals(session2.logs)) {
                            return false;
                        }
                    } else if (session2.logs != null) {
                        return false;
                    }

                    if (this.appVersion != null) {
                        if (!this.appVersion.equals(session2.appVersion)) {
                            return false;
                        }
                    } else if (session2.appVersion != null) {
                        return false;
                    }

                    // osVersion, languageCode, timeZoneName and sdkVersion are dereferenced
                    // directly, so they must be non-null on the receiver.
                    if (!this.osVersion.equals(session2.osVersion)) {
                        return false;
                    } else if (!this.languageCode.equals(session2.languageCode)) {
                        return false;
                    } else {
                        if (this.countryCode != null) {
                            if (!this.countryCode.equals(session2.countryCode)) {
                                return false;
                            }
                        } else if (session2.countryCode != null) {
                            return false;
                        }

                        if (!this.timeZoneName.equals(session2.timeZoneName)) {
                            return false;
                        } else if (!this.sdkVersion.equals(session2.sdkVersion)) {
                            return false;
                        } else {
                            return this.isOptIn == session2.isOptIn;
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }


    public String toString() {
        // Includes the full logs list, so the text grows with the number of attached logs.
        return StringUtils.startBuilder("FASession{").append("databaseId=").append(this.databaseId).append(", sessionLocalId=").append(this.sessionLocalId).append(", sessionId='").append(this.sessionId).append('\'').append(", startDate=").append(this.startDate.toString()).append(", endDate=").append(this.endDate).append(", closed=").append(this.closed).append(", logs=").append(this.logs).append(", appVersion=").append(this.appVersion).append(", sessionTimeOut=").append(this.sessionTimeOut).append(", buildNumber=").append(this.buildNumber).append(", osVersion=").append(this.osVersion).append(", languageCode=").append(this.languageCode).append(", countryCode=").append(this.countryCode).append(", timeZoneOffset=").append(this.timeZoneOffset).append(", timeZoneName=").append(this.timeZoneName).append(", sdkVersion=").append(this.sdkVersion).append(", mobileCountryCode=").append(this.mobileCountryCode).append(", mobileNetworkCode=").append(this.mobileNetworkCode).append(", isOptIn=").append(this.isOptIn).append('}').toString();
    }
}
