/*
 * Holds one analytics log record: session, category, date, name, JSON details, user, sent flag and
 * a size figure. Entries come from the two factories for fresh logs, from a database cursor row,
 * or from a Parcel. The constructor fills defaults for a missing id, date or sent flag. When no
 * size is given, it sums the byte lengths of the type name, the formatted date, the name, the
 * details estimate and the user id. isValid decides whether an entry may be stored, checking the
 * name, the details size limit and the type of each top-level detail value.
 */
package app.analytics.log;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.FollowAnalytics;
import app.network.DeviceUtils;
import app.analytics.util.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry implements Parcelable {

	/**
	 * Log categories
	 *
	 */
	public enum LogType {
		/**
		 * Ordinals are stored in the log_type column and in parcels, so reordering or inserting
		 * constants changes how stored entries read back.
		 */
		SYSTEM,
		ERROR,
		CUSTOM,
		AUTOMATIC;

		/**
		 * Linear scan of the constants; an ordinal with no match, such as 7, yields null, leaving
		 * the entry's logType null.
		 */
		public static LogType fromOrdinal(int ordinal) {
			for (LogType lt: LogType.values()) {
				if (lt.ordinal() == ordinal) {
					return lt;
				}
			}
			return null;
		}
	}

	public final long databaseId;
	public final Date date;
	public final long sessionLocalId;
	public final LogType logType;
	public final String name;
	public final LogDetails details;
	public final String userId;
	public final boolean sent;
	/**
	 * Taken from the byte_size column or a parcel when known, otherwise computed in the
	 * constructor from the other fields.
	 */
	public final long numberOfCharacters;

	public final Logger logger = new Logger(LogEntry.class);

	public LogEntry(final Long databaseId, final Long sessionLocalId,
	                 final LogType logType, final Date date, final String name,
	                 final LogDetails details, final String userId,
	                 final Boolean sent, final Long size) {
		// Missing values default to id 0, date now and sent false; sessionLocalId is unboxed, so a
		// null one throws NullPointerException.
		this.databaseId = databaseId != null ? databaseId : 0;
		this.sessionLocalId = sessionLocalId;
		this.logType = logType;
		this.date = date != null ? date : new Date();
		this.name = name;
		this.details = details;
		this.userId = userId;
		this.sent = sent != null ? sent : false;

		if (size != null) {
			numberOfCharacters = size;
		} else {
			// estimated byte size of the log
			long numberCharactersSent = String.valueOf(logType).getBytes().length;
			final String formatDate = DeviceUtils.formatDate(this.date);
			numberCharactersSent += formatDate != null ? formatDate.getBytes().length : 0;
			numberCharactersSent += name != null ? name.getBytes().length : 0;
			// details must be non-null here. Example: type CUSTOM (6 bytes), a formatted date of
			// 20 bytes, name "tap" (3), details {"k":"v"} (2) and no user give 31.
			numberCharactersSent += details.estimateSize(details.payload);
			numberCharactersSent += userId != null ? userId.getBytes().length : 0;
			numberOfCharacters = numberCharactersSent;
		}
	}

	/**
	 * The truncated name is only a local copy used for the null check below; the entry's own name
	 * is left unchanged.
	 */
	public boolean isValid() {
		String checkedName = name;
		if (checkedName != null && checkedName.trim().length() != 0) {
			if (checkedName.getBytes().length > 255) {
				FollowAnalytics.logger.log("Name is too long; truncating name " + checkedName, 3);
				checkedName = checkedName.substring(0, Math.min(255, checkedName.length()));
			}
		} else {
			FollowAnalytics.logger.log("This log has a null or empty name, this should not happen, this log will not be saved.\n", 4);
			checkedName = null;
		}
		if (checkedName == null) {
			return false;
		}
		final boolean withinSizeLimit;
		// An oversized payload only records the failure here, so the type check below still runs
		// and can log its own message first.
		if (details.estimateSize(details.payload) > 65535) {
			LogDetails.logger.log("Maximum size limit exceeded. FollowAnalytics SDK limit is 65535 of characters", 4);
			withinSizeLimit = false;
		} else {
			withinSizeLimit = true;
		}
		// Each top-level value must be one of the listed types. Nested JSONObjects pass without
		// their contents being checked, while a JSONArray or JSONObject.NULL value fails the whole
		// entry.
		final Iterator<String> iterator = details.payload.keys();
		while (iterator.hasNext()) {
			final String key = iterator.next();
			final Object value;
			try {
				value = details.payload.get(key);
			} catch (final JSONException e) {
				// A key whose value cannot be read is skipped, not counted as a failure.
				continue;
			}
			if (value instanceof Boolean || value instanceof Double || value instanceof Float
					|| value instanceof Integer || value instanceof Date || value instanceof String
					|| value instanceof Long || value instanceof JSONObject) {
				continue;
			}
			LogDetails.logger.log("The value : " + value + " associated to the following key " + key
					+ " is not correctly typed\n FollowAnalytics SDK only accepts those types : ", 4);
			return false;
		}
		return withinSizeLimit;
	}

	/**
	 * Fresh entry with empty details; the id defaults to 0, sent to false, and the constructor
	 * computes the size.
	 */
	public static LogEntry create(final Session session,
	                               final LogType logType, final Date date, final String name,
	                               final String userId) {
		return new LogEntry(null, session.sessionLocalId,
				logType, date, name, new LogDetails(new JSONObject()), userId,
				null, null);
	}

	/**
	 * The user string goes under the empty key, so LogDetails.toString prints it bare.
	 * JSONObject.put with a null value removes the key, leaving empty details.
	 */
	public static LogEntry createWithUser(final Session session,
	                                      final LogType logType, final Date date, final String name,
	                                      final String user, final String userId) {
		final JSONObject json = new JSONObject();
		try {
			json.put("", user);
		} catch (final JSONException e) {
			LogDetails.logger.debug(e.getLocalizedMessage());
		}
		return new LogEntry(null, session.sessionLocalId,
				logType, date, name, new LogDetails(json), userId,
				null, null);
	}

	/**
	 * Reads one row by column name and passes the stored byte_size on, so the size is not
	 * recomputed. Unparseable details are logged and become an empty object, and an unknown
	 * log_type ordinal gives a null type.
	 */
	public static LogEntry fromCursor(final Cursor cursor) {
		final long databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
		final long sessionLocalId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
		final LogType logType = LogType.fromOrdinal(cursor.getInt(cursor.getColumnIndex("log_type")));
		final Date date = new Date(cursor.getLong(cursor.getColumnIndex("log_date")));
		final String name = cursor.getString(cursor.getColumnIndex("log_name"));
		final String details = cursor.getString(cursor.getColumnIndex("log_details"));
		JSONObject detailsJson;
		try {
			detailsJson = new JSONObject(details);
		} catch (final JSONException e) {
			LogDetails.logger.log("Problem with unserializing the Details string : " + details, 3);
			detailsJson = new JSONObject();
		}
		final LogDetails logDetails = new LogDetails(detailsJson);
		final String userId = cursor.getString(cursor.getColumnIndex("log_user_id"));
		// The sent flag is stored as an integer, with 1 meaning sent.
		final boolean sent = cursor.getInt(cursor.getColumnIndex("log_sent")) == 1;
		final long size = cursor.getLong(cursor.getColumnIndex("byte_size"));
		return new LogEntry(databaseId, sessionLocalId, logType, date, name,
				logDetails, userId, sent, size);
	}

    /**
     * Matches the name startNewSession logs when a session opens.
     */
    public boolean isStartSessionLog() {
        return "FALogNameStartSession".equals(name);
    }

    /**
     * details are compared by reference, since LogDetails does not override equals; date is
     * compared by its millisecond value.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || LogEntry.class != o.getClass()) {
            return false;
        }

        final LogEntry logEntry = (LogEntry) o;

        return !(databaseId != logEntry.databaseId ||
	        sessionLocalId != logEntry.sessionLocalId ||
	        sent != logEntry.sent ||
	        numberOfCharacters != logEntry.numberOfCharacters ||
	        logType != logEntry.logType ||
	        date.getTime() != logEntry.date.getTime() ||
	        !name.equals(logEntry.name) ||
	        !details.equals(logEntry.details) ||
	        !(userId == null ? logEntry.userId == null : userId.equals(logEntry.userId)));
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal entries always share a
        // hash.
        return Objects.hash(databaseId, sessionLocalId, logType, date.getTime(), name, userId);
    }

    @Override
    public String toString() {
		return "FALog{" +
				"databaseId=" + databaseId +
				", sessionLocalId=" + sessionLocalId +
				", logType=" + logType +
				", date=" + date +
				", name='" + name + '\'' +
				", details='" + details + '\'' +
				", userId='" + userId + '\'' +
				", sent='" + sent + '\'' +
				", numberOfCharacters='" + numberOfCharacters + '\'' +
				'}';
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor exactly. userId is preceded by a marker
	 * byte (1 for null), and its string is written even when null.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(databaseId);
		dest.writeLong(sessionLocalId);
		dest.writeInt(logType.ordinal());
		dest.writeLong(date.getTime());
		dest.writeString(name);
		dest.writeParcelable(details, flags);
		dest.writeByte((byte) (userId == null ? 1 : 0));
		dest.writeString(userId);
		dest.writeInt(sent ? 1 : 0);
		dest.writeLong(numberOfCharacters);
	}

	/**
	 * Reads fields in writeToParcel's order; the marker byte decides whether the following string
	 * becomes null.
	 */
	public LogEntry(final Parcel in) {
		databaseId = in.readLong();
		sessionLocalId = in.readLong();
		logType = LogType.fromOrdinal(in.readInt());
		date = new Date(in.readLong());
		name = in.readString();
		details = in.readParcelable(LogDetails.class.getClassLoader());
		final boolean userIdIsNull = in.readByte() == 1;
		final String readUserId = in.readString();
		userId = userIdIsNull ? null : readUserId;
		sent = in.readInt() == 1;
		numberOfCharacters = in.readLong();
	}

	public static final Creator CREATOR = new Creator() {
		public LogEntry createFromParcel(final Parcel source) {
			return new LogEntry(source);
		}

		public LogEntry[] newArray(final int size) {
			return new LogEntry[size];
		}
	};
}
