/*
 * Holds an author's id, names, handle and handle id. Gson reads it from JSON through the
 * serialized names, and it passes between Android components as a Parcelable.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Author implements Parcelable
{
	private static final String FIELD_AUTHOR_ID   = "authorId";
	private static final String FIELD_AUTHOR_NAME = "authorName";
	private static final String FIELD_DISPLAY_NAME = "displayName";
	private static final String FIELD_HANDLE = "handle";
	private static final String FIELD_HANDLE_ID = "handleId";

	@SerializedName(FIELD_AUTHOR_ID)
	private String mAuthorId;
	@SerializedName(FIELD_AUTHOR_NAME)
	private String mAuthorName;
	@SerializedName(FIELD_DISPLAY_NAME)
	private String mDisplayName;
	@SerializedName(FIELD_HANDLE)
	private String mHandle;
	/**
	 * Gson leaves this at 0 when the JSON omits handleId, since a primitive int can't be null.
	 */
	@SerializedName(FIELD_HANDLE_ID)
	private int mHandleId;

	public Author()
	{
	}

	public void setAuthorId(String authorId)
	{
		mAuthorId = authorId;
	}

	public String getAuthorId()
	{
		return mAuthorId;
	}

	public void setHandle(String handle)
	{
		mHandle = handle;
	}

	public String getHandle()
	{
		return mHandle;
	}

	public void setHandleId(int handleId)
	{
		mHandleId = handleId;
	}

	public int getHandleId()
	{
		return mHandleId;
	}


	public void setAuthorName(String authorName)
	{
		mAuthorName = authorName;
	}

	public String getAuthorName()
	{
		return mAuthorName;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them (id, handle, handle id, name,
	 * display name); changing one order without the other shifts every later value.
	 */
	public Author(Parcel in)
	{
		mAuthorId   = in.readString();
		mHandle     = in.readString();
		mHandleId   = in.readInt();
		mAuthorName = in.readString();
		mDisplayName = in.readString();
	}

	@Override
	public int describeContents()
	{
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mAuthorId);
		dest.writeString(mHandle);
		dest.writeInt(mHandleId);
		dest.writeString(mAuthorName);
		dest.writeString(mDisplayName);
	}

	/**
	 * Android finds this field by name to rebuild instances from a Parcel.
	 */
	public static final Creator<Author> CREATOR = new Creator<Author>()
	{
		@Override
		public Author createFromParcel(Parcel in)
		{
			return new Author(in);
		}

		@Override
		public Author[] newArray(int size)
		{
			return new Author[size];
		}
	};
}
