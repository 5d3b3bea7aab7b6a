/*
 * Describes a category with a name, a numeric type code and custom values. Its ID and team ID come
 * from BCCategoryApi, which also supplies the network calls. Equality and hashing use only the
 * inherited ID. The object moves as a Parcel whose field order is shared by the writer and the
 * private constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategory extends BCCategoryApi implements Parcelable
{
	private String name;
	private int categoryTypeID;
	protected BCCustomValue[] customValues;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getCategoryTypeID()
	{
		return categoryTypeID;
	}

	public void setCategoryTypeID(int categoryTypeID)
	{
		this.categoryTypeID = categoryTypeID;
	}

	public BCCustomValue[] getCustomValues()
	{
		return customValues;
	}

	public void setCustomValues(BCCustomValue[] customValues)
	{
		this.customValues = customValues;
	}

	/**
	 * BCCategory constructor.
	 */
	public BCCategory()
	{

	}

	/**
	 * Converts the stored code through the enum lookup, so codes other than 0, 1 and 2 come back
	 * as unknown rather than failing.
	 */
	public BCCategoryType getCategoryType()
	{
		return BCCategoryType.getCategoryType(categoryTypeID);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Compares only the inherited category ID. Two categories with null IDs are equal, and a
	 * subclass instance never equals a plain BCCategory.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null)
		{
			return false;
		}
		if (getClass() != o.getClass())
		{
			return false;
		}
		BCCategory other = (BCCategory) o;
		if (this.id == null)
		{
			if (other.id != null)
			{
				return false;
			}
		}
		else if (!this.id.equals(other.id))
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{

		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	/**
	 * The order (id, name, teamID, type code, custom values) is the format the Parcel constructor
	 * reads back. writeTypedArray also records a null array, so createTypedArray returns null for
	 * it.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.id);
		out.writeString(this.name);
		out.writeString(this.teamID);
		out.writeInt(this.categoryTypeID);
		out.writeTypedArray(this.customValues, flags);
	}

	/**
	 * Used by {@link #CREATOR}.
	 *
	 * @param in parcel
	 */
	private BCCategory(Parcel in)
	{
		this.id = in.readString();
		this.name = in.readString();
		this.teamID = in.readString();
		this.categoryTypeID = in.readInt();
		this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
	}

	public static final Parcelable.Creator<BCCategory> CREATOR = new Parcelable.Creator<BCCategory>()
	{
		public BCCategory createFromParcel(Parcel in)
		{
			return new BCCategory(in);
		}

		public BCCategory[] newArray(int size)
		{
			return new BCCategory[size];
		}
	};

	/**
	* BCCategoryType
	*
	* The different category types
	*/
	public enum BCCategoryType
	{
		/// The category is unknown
		BC_CATEGORY_TYPE_UNKNOWN("Unknown", 0),

		BC_CATEGORY_TYPE_VALTENOR("Valtenor", 1),

		BC_CATEGORY_TYPE_TEAM("Team", 2);

		private String mDisplayName;
		private int mValue;

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public int getValue()
		{
			return mValue;
		}

		BCCategoryType(String displayName, int value)
		{
			this.mDisplayName = displayName;
			this.mValue = value;

		}

		/**
		 * Any value outside 0 to 2, such as 5 or -1, falls to the default and gives unknown, the
		 * same as 0.
		 */
		public static BCCategoryType getCategoryType(int value)
		{
			switch (value)
			{
				case 0:
					return BCCategoryType.BC_CATEGORY_TYPE_UNKNOWN;
				case 1:
					return BCCategoryType.BC_CATEGORY_TYPE_VALTENOR;
				case 2:
					return BCCategoryType.BC_CATEGORY_TYPE_TEAM;
				default:
					return BCCategoryType.BC_CATEGORY_TYPE_UNKNOWN;
			}
		}
	}
}
