/*
 * Generic base for every statistic. It holds a value of type T together with resource ids for
 * name, description, unit, icon and category, plus a key, timespan and target view. The key also
 * identifies the stat in the favorites settings and, in subclasses, in persistent storage.
 * Subclasses decide how the value is obtained, cleared and persisted through buffer, loadBuffered
 * and reset, and many override getValue to compute the value on demand.
 */
package nitro.phonestats.core.stat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nitro.phonestats.core.helper.NumberCountMap;
import nitro.phonestats.settings.core.Settings;

public abstract class Stat<T> {
	
	/**
	 * Period the stat covers; it is stored through setTimespan and not read elsewhere in this
	 * class.
	 */
	public enum Timespan {
		MONTHLY,
		TOTAL,
		WEEKLY
	};
	
	/**
	 * View to open for this stat; opensView defaults to OVERVIEW.
	 */
	public enum ViewType {
		OVERVIEW,
		CALLS,
		SMS,
		TRAFFIC
	}

	
	/**
	 * Used for settings lookups by this class and by subclasses.
	 */
	protected Context ctx;

	/**
	 * the value's name
	 */
	private String mKey;

	/**
	 * the value
	 */
	protected T mValue;

	/**
	 * resource id for the value name
	 */
	private int mNameResource;

	/**
	 * resource id for the value description
	 */
	private int mDescriptionResource;

	/**
	 * resource id for the unit
	 */
	protected int mUnitResource;

	/**
	 * resource id for the icon
	 */
	private int mIconResource;

	/**
	 * Held for callers and not used within this class.
	 */
	private NumberCountMap mTopSubStats;

	private Timespan mTimespan;

	private int mCategoryResource;

	private ViewType opensView = ViewType.OVERVIEW;	

	public Stat(Context ctx) {
		this.ctx = ctx;
	};

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		this.mKey = key;
	}

	/**
	 * Subclasses such as TrafficStat override this to compute the value, so mValue may stay
	 * unused.
	 */
	public T getValue() {
		return mValue;
	}

	public void setValue(T val) {
		this.mValue = val;
	}

	/**
	 * Gives "null" when mValue is unset.
	 */
	public String getStringValue() {
		return String.valueOf(mValue);
	}

	public int getNameResource() {
		return mNameResource;
	}

	/**
	 * Needs a name resource id to have been set first; the same holds for the description, unit
	 * and icon getters.
	 */
	public String getName(Context context) {
		return context.getResources().getString(mNameResource);
	}

	public void setNameResource(int aNameResource) {
		this.mNameResource = aNameResource;
	}

	public int getDescriptionResource() {
		return mDescriptionResource;
	}

	public String getDescription(Context context) {
		return context.getResources().getString(mDescriptionResource);
	}

	public void setDescriptionResource(int mDescriptionResource) {
		this.mDescriptionResource = mDescriptionResource;
	}

	public int getUnitResource() {
		return mUnitResource;
	}

	public String getUnit(Context context) {
		return context.getResources().getString(mUnitResource);
	}

	public void setUnitResource(int mUnitResource) {
		this.mUnitResource = mUnitResource;
	}

	public int getIconResource() {
		return mIconResource;
	}

	public Drawable getIcon(Context context) {
		return context.getResources().getDrawable(mIconResource);
	}

	public void setIconResource(int mIconResource) {
		this.mIconResource = mIconResource;
	}

	public NumberCountMap getTopSubStats() {
		return mTopSubStats;
	}

	public void setTopSubStats(NumberCountMap mTopSubStats) {
		this.mTopSubStats = mTopSubStats;
	}

	public void setTimespan(Timespan timespan) {
		this.mTimespan = timespan;
	}

	public Timespan getTimespan() {
		return mTimespan;
	}
	
	/**
	 * buffer persists the current value, loadBuffered restores it, and reset clears it. Subclasses
	 * whose values are computed implement these as no-ops.
	 */
	public abstract void buffer();
	
	public abstract void loadBuffered();

	public abstract void reset();

	/**
	 * Favorites are stored in Settings under getKey, so the key must be set first.
	 */
	public void setInFavories(boolean b) {
		Settings.setInFavorites(ctx, getKey(), b);
	}

	public boolean isInFavories() {
		return Settings.isInFavorites(ctx, getKey());
	}
	
	public void setCategoryResource(int mCategoryResource) {
		this.mCategoryResource = mCategoryResource;
	}

	public int getCategoryResource() {
		return mCategoryResource;
	}


	public void setOpensView(ViewType opensView) {
		this.opensView = opensView;
	}


	public ViewType getOpensView() {
		return opensView;
	}


	/**
	 * Goes through getValue, so overriding subclasses are shown correctly. A null value prints
	 * "NULL", and the unit is appended only when unitAdded is true.
	 */
	public String toString(Context ctx, boolean unitAdded) {
		T value = getValue();
        return value != null ? ("" + getValue()) +
        		(unitAdded ? " " + ctx.getString(mUnitResource) : "") : "NULL";
	}

}
