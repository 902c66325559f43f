/*
 * Models a media item from an external feed: id, links, title, description, author and three date
 * strings, filled by Gson or rebuilt from a Parcel. The date getters convert the added, updated
 * and publication strings to epoch milliseconds through one UTC formatter created in the no-arg
 * constructor. Equality and hash code use only the id, so two instances with the same id match in
 * sets and maps whatever their other fields.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ExternalMedia implements Parcelable
{
	private static final String FIELD_ID          = "id";
	private static final String FIELD_LINKS       = "links";
	private static final String FIELD_UPDATED     = "updated";
	private static final String FIELD_TITLE       = "title";
	private static final String FIELD_PUB_DATE    = "pubDate";
	private static final String FIELD_ADDED       = "added";
	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_AUTHOR      = "author";

	@SerializedName(FIELD_ID)
	private int    mId;
	@SerializedName(FIELD_LINKS)
	private List<Link> mLinks;
	@SerializedName(FIELD_UPDATED)
	private String mUpdated;
	@SerializedName(FIELD_TITLE)
	private String mTitle;
	@SerializedName(FIELD_PUB_DATE)
	private String mPubDate;
	@SerializedName(FIELD_ADDED)
	private String mAdded;
	@SerializedName(FIELD_DESCRIPTION)
	private String mDescription;
	@SerializedName(FIELD_AUTHOR)
	private String mAuthor;

	// date formatter for ISO 8601 date time strings in UTC.
	private SimpleDateFormat mISO8601Local;

	/**
	 * Gson calls this no-arg constructor, so the formatter is ready for deserialized instances.
	 * The Parcel constructor chains to it.
	 */
	public ExternalMedia()
	{
		// The pattern treats Z as literal text, so the UTC zone set next is what makes parsing
		// read the time as UTC rather than in the device's zone.
		mISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
		mISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public void setId(int id)
	{
		mId = id;
	}
	public int getId()
	{
		return mId;
	}
	public void setLinks(List<Link> links)
	{
		mLinks = links;
	}
	public List<Link> getLinks()
	{
		return mLinks;
	}
	public void setUpdated(String updated)
	{
		mUpdated = updated;
	}
	public String getUpdated()
	{
		return mUpdated;
	}
	public void setTitle(String title)
	{
		mTitle = title;
	}
	public String getTitle()
	{
		return mTitle;
	}
	public void setPubDate(String pubDate)
	{
		mPubDate = pubDate;
	}
	public String getPubDate()
	{
		return mPubDate;
	}
	public void setAdded(String added)
	{
		mAdded = added;
	}
	public String getAdded()
	{
		return mAdded;
	}
	public long getAddedMillis()
	{
		return getAsMillis(getAdded());
	}
	public long getUpdatedAsMillis()
	{
		return getAsMillis(getUpdated());
	}
	public long getPubDateAsMillis()
	{
		return getAsMillis(getPubDate());
	}

	/**
	 * Returns 0 for a missing string and for any string the formatter rejects, such as one without
	 * the literal ".000Z" suffix. Callers can't tell that apart from the epoch.
	 */
	private long getAsMillis(String dateString)
	{
		long time = 0;
		if (dateString == null)
		{
			return time;
		}
		try
		{
			// DateFormat.parse ignores text after the matched pattern; a string one second past
			// the epoch ending in .000Z gives 1000. SimpleDateFormat keeps parse state in the
			// instance, so concurrent calls on one ExternalMedia must be avoided.
			Date d = mISO8601Local.parse(dateString);
			time = d.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return time;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}
	public String getDescription()
	{
		return mDescription;
	}
	public void setAuthor(String author)
	{
		mAuthor = author;
	}
	public String getAuthor()
	{
		return mAuthor;
	}

	@Override
	public boolean equals(Object o)
	{
		// Any ExternalMedia with the same id matches, including subclasses; items that never got
		// an id all share 0 and so count as equal.
		return (o instanceof ExternalMedia && (((ExternalMedia) o).getId() == mId));
	}

	@Override
	public int hashCode()
	{
		// Uses the id itself, consistent with equals.
		return mId;
	}

	public ExternalMedia(Parcel in)
	{
		// Without this call the formatter would be null and every millis getter would throw.
		this();
		mId          = in.readInt();

		// readTypedList fills the list it is given, so it needs a fresh one; the read order below
		// must match writeToParcel field for field.
		mLinks = new ArrayList<Link>();
		in.readTypedList(mLinks, Link.CREATOR);

		mUpdated     = in.readString();
		mTitle       = in.readString();
		mPubDate     = in.readString();
		mAdded       = in.readString();
		mDescription = in.readString();
		mAuthor      = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);

		// Writes each link through Link's own Parcelable code, which Link.CREATOR reads back.
		dest.writeTypedList(mLinks);

		dest.writeString(mUpdated);
		dest.writeString(mTitle);
		dest.writeString(mPubDate);
		dest.writeString(mAdded);
		dest.writeString(mDescription);
		dest.writeString(mAuthor);
	}

	public static final Creator<ExternalMedia> CREATOR = new Creator<ExternalMedia>()
	{
		@Override
		public ExternalMedia createFromParcel(Parcel in)
		{
			return new ExternalMedia(in);
		}

		@Override
		public ExternalMedia[] newArray(int size)
		{
			return new ExternalMedia[size];
		}
	};

}
