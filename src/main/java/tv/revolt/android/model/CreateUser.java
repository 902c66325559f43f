/*
 * Request body for creating a user, serialized by Gson with the names above, including a nested
 * birthday object. The constructor fills every field except the handle, which setExtra derives
 * from an Extra's username, screen name or email.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

public class CreateUser
{
	private static final String FIELD_HANDLE     = "handle";
	private static final String FIELD_FIRST_NAME = "firstName";
	private static final String FIELD_SURNAME    = "surname";
	private static final String FIELD_EMAIL      = "email";
	private static final String FIELD_PASSWORD   = "password";
	private static final String FIELD_NAME   = "username";
	private static final String FIELD_BIRTHDAY = "birthday";
	private static final String FIELD_BIRTHDAY_DAY = "day";
	private static final String FIELD_BIRTHDAY_MONTH = "month";
	private static final String FIELD_BIRTHDAY_YEAR = "year";

	@SerializedName(FIELD_HANDLE)
	private String mHandle;
	@SerializedName(FIELD_FIRST_NAME)
	private String mFirstName;
	@SerializedName(FIELD_SURNAME)
	private String mSurname;
	@SerializedName(FIELD_EMAIL)
	private String mEmail;
	@SerializedName(FIELD_PASSWORD)
	private String mPassword;
	@SerializedName(FIELD_NAME)
	private String mUsername;
	@SerializedName(FIELD_BIRTHDAY)
	private Birthday mBirthday;

	public CreateUser(String firstName, String surName, String username, String email, String password, int birthdayDay, int birthdayMonth, int birthdayYear)
	{
		mFirstName      = firstName;
		mSurname        = surName;
		mEmail          = email;
		mPassword       = password;
		mUsername       = username;
		mBirthday       = new Birthday(birthdayDay, birthdayMonth, birthdayYear);
	}

	public void setExtra(Extra extra)
	{
		// Replaces any earlier handle; a null Extra, or one with none of the three values, sets it
		// back to null.
		mHandle = getHandleFromExtra(extra);
	}

	private String getHandleFromExtra(Extra extra)
	{
		String handle = null;

		if (extra != null)
		{
			// Takes the first non-null source in order: username, then screen name, then email.
			if (extra.getUsername() != null)
			{
				handle = extra.getUsername();
			}
			else if (extra.getScreenName() != null)
			{
				handle = extra.getScreenName();
			}
			else if (extra.getEmailAddress() != null)
			{
				// Keeps the text before the last @, so "a@b@c" gives "a@b"; an email with no @
				// yields null.
				int pos = extra.getEmailAddress().lastIndexOf("@");
				if (pos > -1)
				{
					handle = extra.getEmailAddress().substring(0, pos);
				}
			}
		}

		return handle;
	}

	public String getHandle()
	{
		return mHandle;
	}

	public static class Birthday
	{
		@SerializedName(FIELD_BIRTHDAY_DAY)
		private int mDay;
		@SerializedName(FIELD_BIRTHDAY_MONTH)
		private int mMonth;
		@SerializedName(FIELD_BIRTHDAY_YEAR)
		private int mYear;

		/**
		 * Values are stored as given; nothing checks that day, month and year form a real date.
		 */
		public Birthday(int day, int month, int year)
		{
			mDay   = day;
			mMonth = month;
			mYear  = year;
		}
	}
}
