/*
 * Carries one link's rel, href and type strings: Gson fills them from their JSON keys, and they
 * pass between components as a Parcelable. The class has no accessors.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of ExternalMedia's "links".
 */
public class Link implements Parcelable
{
	private static final String FIELD_REL  = "rel";
	private static final String FIELD_HREF = "href";
	private static final String FIELD_TYPE = "type";

	@SerializedName(FIELD_REL)
	private String mRel;
	@SerializedName(FIELD_HREF)
	private String mHref;
	@SerializedName(FIELD_TYPE)
	private String mType;

	/**
	 * Kept because declaring Link(Parcel) removes the implicit no-argument constructor.
	 */
	public Link()
	{
	}

	public Link(Parcel in)
	{
		// Reads in the order writeToParcel writes: rel, href, type.
		mRel  = in.readString();
		mHref = in.readString();
		mType = in.readString();
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are parceled, so no flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mRel);
		dest.writeString(mHref);
		dest.writeString(mType);
	}

	public static final Creator<Link> CREATOR = new Creator<Link>()
	{
		@Override
		public Link createFromParcel(Parcel in)
		{
			return new Link(in);
		}

		@Override
		public Link[] newArray(int size)
		{
			return new Link[size];
		}
	};
}
