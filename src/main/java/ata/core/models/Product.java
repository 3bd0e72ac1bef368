package ata.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.ATAApplication;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/** Represents a purchasable Product. */
public class Product extends Model
		implements Parcelable
{
	public static final Creator<Product> CREATOR = new Creator<Product>()
	{
		@Override
		public Product createFromParcel(Parcel parcel)
		{
			return Model.openParcel(Product.class, parcel);
		}

		@Override
		public Product[] newArray(int i)
		{
			return new Product[i];
		}
	};

	@JsonModel.Optional
	public int productType;

	/** The product id. */
	public String productId;

	/** The items given with the purchase */
	public ImmutableList<ProductItem> productItemList;

	/** Represents a purchasable Product. */
	public Product()
	{
	}

	/** The name of the product */
	public String name;

	/** The product description */
	public String description;

	/** The product price */
	public int price;

	/** The time when the promo starts */
	@JsonModel.Optional
	public long promoStartTime;

	/** The time when the promo ends */
	@JsonModel.Optional
	public long promoEndTime;

	/** The name of the promo image */
	@JsonModel.Optional
	public String promoImageName;

	@JsonModel.Optional
	public boolean isSubscription;

	@JsonModel.Optional
	public ImmutableList<ProductItem> originalItems;

	@JsonModel.Optional
	public ImmutableList<ProductItem> bonusGroupItems;

	@JsonModel.Optional
	public ImmutableList<ProductItem> bonusUserItems;

	@JsonModel.Optional
	public long originalBalance;

	@JsonModel.Optional
	public long originalPoints;

	public long productBalance;

	public long productPoints;

	@JsonModel.Optional
	public int balancePriority;

	@JsonModel.Optional
	public int pointsPriority;

	@JsonModel.Optional
	public String balanceTag;

	@JsonModel.Optional
	public String pointsTag;

	@JsonModel.Optional
	public SubscriptionTierDisplayDetails subscriptionDisplayDetails;

	@JsonModel.Optional
	public String localizedPrice;

	@JsonModel.Optional
	public long localizedPriceAmount;

	@JsonModel.Optional
	public long recommendedPriority;

	/**
	 * Returns null when the numeric type matches no known ProductType.
	 */
	public ProductType getProductType()
	{
		return ProductType.fromInt(productType);
	}

	public boolean hasUserOrGroupBonusItems()
	{
		// A null list and an empty list both count as having no bonus items.
		return (bonusUserItems != null && !bonusUserItems.isEmpty()) ||
				(bonusGroupItems != null && !bonusGroupItems.isEmpty());
	}

	/** A promo is active once it has started (non-zero start) and until its end, if any. */
	public boolean isPromoActive()
	{
		// Server time is used rather than the device clock, so promo windows follow the server's
		// notion of now.
		ATAApplication app = ATAApplication.sharedApplication;
		// A start time of 0 means no promo; an end time of 0 means the promo never ends. Both
		// bounds are strict, so the exact start instant is not yet active.
		return promoStartTime != 0 && promoStartTime < app.getCurrentServerTime() &&
				(promoEndTime == 0 || promoEndTime > app.getCurrentServerTime());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i)
	{
		// The product is parceled as its string form and rebuilt by Model.openParcel in CREATOR,
		// so the two must stay in matching formats.
		parcel.writeString(toString());
	}

	public Product(String productId, ImmutableList<ProductItem> productItemList,
				   String name, String description, int price)
	{
		this.productId = productId;
		this.productItemList = productItemList;
		this.name = name;
		this.description = description;
		this.price = price;
	}

	public Product(String productId, ImmutableList<ProductItem> productItemList,
				   String name, String description, int price, long promoStartTime, long promoEndTime, String promoImageName)
	{
		this.productId = productId;
		this.productItemList = productItemList;
		this.name = name;
		this.description = description;
		this.price = price;
		this.promoStartTime = promoStartTime;
		this.promoEndTime = promoEndTime;
		this.promoImageName = promoImageName;
	}

	/**
	 * The kind of a product, identified by its numeric type.
	 */
	public static enum ProductType
	{
		REGULAR(1),
		PROMO(2),
		VIP(3),
		/**
		 * Type 4 has no constant, so it maps to null through fromInt.
		 */
		TARGETED_OFFER(5),
		SUBSCRIPTION(6),
		;

		public final int type;

		private ProductType(int type)
		{
			this.type = type;
		}

		/**
		 * Linear scan over the few constants; an unknown value returns null instead of throwing.
		 */
		public static ProductType fromInt(int type)
		{
			for (ProductType productType : values())
			{
				if (productType.type == type)
				{
					return productType;
				}
			}

			return null;
		}
	}

	/** A Product Item encapsulates the items that are given with the purchase. */
	public static class ProductItem extends Model
			implements Parcelable
	{
		public static final Creator<ProductItem> CREATOR =
				new Creator<Product.ProductItem>()
				{
					@Override
					public ProductItem createFromParcel(Parcel parcel)
					{
						return Model.openParcel(ProductItem.class, parcel);
					}

					@Override
					public ProductItem[] newArray(int i)
					{
						return new ProductItem[i];
					}
				};

		public int itemCount;
		public int itemId;
		public int priority;
		public String tag;

		/** A ProductItem represents an item given to the user when they buy a Product. */
		public ProductItem()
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
			// As with Product, the item travels as its string form and is restored through
			// Model.openParcel.
			parcel.writeString(toString());
		}

		/** Creates an item with the given count, id, priority and tag. */
		public ProductItem(int itemCount, int itemId, int priority, String tag)
		{
			this.itemCount = itemCount;
			this.itemId = itemId;
			this.priority = priority;
			this.tag = tag;
		}

		/** Creates an item with the given count, id and tag, and priority 0. */
		public ProductItem(int itemCount, int itemId, String tag)
		{
			this.itemCount = itemCount;
			this.itemId = itemId;
			// Explicitly zero, the same as the field default.
			this.priority = 0;
			this.tag = tag;
		}
	}
}
