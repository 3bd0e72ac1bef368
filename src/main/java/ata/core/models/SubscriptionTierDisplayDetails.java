/*
 * Holds the display data for one subscription tier and moves it between Android components through
 * a Parcel. Each Parcelable type writes its fields in a fixed order in writeToParcel and reads
 * them back in the same order in its protected Parcel constructor, which its CREATOR calls. A tier
 * carries view details made of daily, weekly and bonus sections, and each section holds a title
 * and a list of items. Tiers sort by descending orderPriority.
 */
package ata.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.Model;

import java.util.List;

public class SubscriptionTierDisplayDetails extends Model
		implements Parcelable, Comparable<SubscriptionTierDisplayDetails>
{
	/**
	 * Android finds this static field by name when it rebuilds a tier from a Parcel, so it must
	 * stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<SubscriptionTierDisplayDetails> CREATOR =
			new Parcelable.Creator<SubscriptionTierDisplayDetails>()
			{
				public SubscriptionTierDisplayDetails createFromParcel(Parcel parcel)
				{
					return new SubscriptionTierDisplayDetails(parcel);
				}

				public SubscriptionTierDisplayDetails[] newArray(int i)
				{
					return new SubscriptionTierDisplayDetails[i];
				}
			};

	public String tierKey;
	public int orderPriority;
	public boolean showTitleIcon;

	public SubscriptionCardDetails card;
	public SubscriptionViewDetails details;

	public SubscriptionTierDisplayDetails()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i)
	{
		parcel.writeString(tierKey);
		parcel.writeInt(orderPriority);
		// The boolean is stored as one byte, 1 or 0, and the constructor turns any nonzero byte
		// back into true.
		parcel.writeByte((byte) (showTitleIcon ? 1 : 0));
		// A null details value is written as a null marker, and readParcelable then gives back
		// null.
		parcel.writeParcelable(details, i);
	}

	protected SubscriptionTierDisplayDetails(Parcel in)
	{
		// Reads must follow the exact order of writeToParcel: key, priority, icon flag, then
		// details. Any reordering misreads every later field.
		tierKey = in.readString();
		orderPriority = in.readInt();
		showTitleIcon = in.readByte() != 0;
		// card is not Parcelable and is not written, so it is not read back either
		details = in.readParcelable(SubscriptionViewDetails.class.getClassLoader());
	}

	/** Orders tiers by descending orderPriority. */
	@Override
	public int compareTo(SubscriptionTierDisplayDetails other)
	{
		// For example, if this tier has priority 5 and the other has 2, the result is 2 - 5 = -3,
		// so this tier sorts first.
		return other.orderPriority - orderPriority;
	}

	/**
	 * The card's daily, weekly and bonus entries each give a title, item name and amount text for
	 * the tier's card.
	 */
	public static class SubscriptionCardDetails extends Model
	{

		public SubscriptionCardItemDetails daily;
		public SubscriptionCardItemDetails weekly;
		public SubscriptionCardItemDetails bonus;
	}

	public static class SubscriptionCardItemDetails extends Model
	{
		public String title;
		public String itemName;
		public String amountDescription;
	}

	public static class SubscriptionViewDetails extends Model implements Parcelable
	{
		public SubscriptionViewSectionDetails daily;
		public SubscriptionViewSectionDetails weekly;
		public SubscriptionViewSectionDetails bonus;

		public static final Parcelable.Creator<SubscriptionViewDetails> CREATOR =
				new Parcelable.Creator<SubscriptionViewDetails>()
				{
					public SubscriptionViewDetails createFromParcel(Parcel parcel)
					{
						return new SubscriptionViewDetails(parcel);
					}

					public SubscriptionViewDetails[] newArray(int i)
					{
						return new SubscriptionViewDetails[i];
					}
				};

		public SubscriptionViewDetails()
		{
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			// The sections are written as daily, weekly, then bonus, which is the order the
			// constructor reads them back in.
			parcel.writeParcelable(daily, 0);
			parcel.writeParcelable(weekly, 0);
			parcel.writeParcelable(bonus, 0);
		}

		protected SubscriptionViewDetails(Parcel in)
		{
			daily = in.readParcelable(SubscriptionViewSectionDetails.class.getClassLoader());
			weekly = in.readParcelable(SubscriptionViewSectionDetails.class.getClassLoader());
			bonus = in.readParcelable(SubscriptionViewSectionDetails.class.getClassLoader());
		}
	}

	public static class SubscriptionViewSectionDetails extends Model implements Parcelable
	{
		public String title;
		public List<SubscriptionViewItemDetails> items;

		public static final Parcelable.Creator<SubscriptionViewSectionDetails> CREATOR =
				new Parcelable.Creator<SubscriptionViewSectionDetails>()
				{
					public SubscriptionViewSectionDetails createFromParcel(Parcel parcel)
					{
						return new SubscriptionViewSectionDetails(parcel);
					}

					public SubscriptionViewSectionDetails[] newArray(int i)
					{
						return new SubscriptionViewSectionDetails[i];
					}
				};

		public SubscriptionViewSectionDetails()
		{
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			parcel.writeString(title);
			// Each item is written through its own writeToParcel, and a null list is written as a
			// marker that createTypedArrayList turns back into null.
			parcel.writeTypedList(items);
		}

		protected SubscriptionViewSectionDetails(Parcel in)
		{
			title = in.readString();
			// Items are rebuilt through SubscriptionViewItemDetails.CREATOR, so each item's read
			// order must match its write order.
			items = in.createTypedArrayList(SubscriptionViewItemDetails.CREATOR);
		}
	}

	public static class SubscriptionViewItemDetails extends Model implements Parcelable
	{
		public String name;
		public String amountDescription;

		public static final Parcelable.Creator<SubscriptionViewItemDetails> CREATOR =
				new Parcelable.Creator<SubscriptionViewItemDetails>()
				{
					public SubscriptionViewItemDetails createFromParcel(Parcel parcel)
					{
						return new SubscriptionViewItemDetails(parcel);
					}

					public SubscriptionViewItemDetails[] newArray(int i)
					{
						return new SubscriptionViewItemDetails[i];
					}
				};

		public SubscriptionViewItemDetails()
		{
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			parcel.writeString(name);
			parcel.writeString(amountDescription);
		}

		protected SubscriptionViewItemDetails(Parcel in)
		{
			// The name is read first, then the amount text, matching writeToParcel.
			name = in.readString();
			amountDescription = in.readString();
		}
	}
}
