/*
 * Fills a home-screen widget's RemoteViews from stat values. Subclasses supply the layout and a
 * list of slot configs, and each fill method walks that list, writing every slot's text, optional
 * progress bar and icon into the shared views field. updateData reads live stats and also stores
 * each slot's text in a PersistentBuffer. setBufferedValues redraws text, progress and icon from
 * that buffer without touching the stats. setBufferedValues2 reads live stats but stores nothing.
 * setAlphaBackground applies the user's background transparency.
 */
package nitro.phonestats.widget;

import android.app.Service;
import android.widget.RemoteViews;

import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.PersistentBuffer;
import nitro.phonestats.core.stat.LimitStat;
import nitro.phonestats.core.stat.RemainingDaysStat;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.core.stat.TrafficLimitStat;
import nitro.phonestats.core.stat.TrafficStat;
import nitro.phonestats.settings.core.SettingsWidget;

/**
 * Base service which fills the widget slots with the stat values.
 */
public abstract class BaseWidgetUpdateService extends Service {

	/**
	 * Every fill method writes into this object and nothing in this class assigns it, so a
	 * subclass must set it before calling any of them.
	 */
	protected RemoteViews views;

	/**
	 * One entry per widget slot, visited in list order by each fill method.
	 */
	protected abstract List<WidgetSlotConfig> getConfig();

	protected abstract int getLayout();

	@Deprecated
	protected void updateData() {
		IStatManager model = StatManager.getInstance(getApplicationContext());
		PersistentBuffer buffer = PersistentBuffer.getInstance(getApplicationContext());

		List<WidgetSlotConfig> configs = getConfig();

		// update data

		for (WidgetSlotConfig config : configs) {
			Stat<Long> stat = model.getStat(config.statId);
			String value = getStatsValue(stat, config.unitDisplayed);
			// The text goes into the buffer as well as the view, so setBufferedValues can later
			// redraw the same string without the stat manager.
			buffer.setStringValue(config.bufferIdText, value);
			views.setTextViewText(config.textId, value);
			if (config.progressBarIds != null) {
				setProgressBar(stat, config.progressBarIds, config.bufferIdProgress, config.bufferIdProgressMax);
			}
			setStatIcon(config.iconId, stat.getIconResource(), config.bufferIdIcon);
			views.setInt(config.iconId, "setImageLevel", config.iconLevel);
		}
	}

	@Deprecated
	protected void setBufferedValues() {
		PersistentBuffer buffer = PersistentBuffer.getInstance(getApplicationContext());

		List<WidgetSlotConfig> configs = getConfig();

		// set buffered values

		for (WidgetSlotConfig config : configs) {
			// "-" appears for a slot whose text was never buffered.
			views.setTextViewText(config.textId, buffer.getStringValue(config.bufferIdText, "-"));

			if (config.progressBarIds != null) {
				long progress = buffer.getLongValue(config.bufferIdProgress, 0);
				long max = buffer.getLongValue(config.bufferIdProgressMax, 0);

				// progress/max buffered?
				if (progress != 0) {
					// Any stored progress of 0, whether never buffered or a real zero, takes the
					// reset branch and draws an empty bar on a 100 scale.
					WidgetProgressBarHelper.setProgressColored((int) progress, (int) max, config.progressBarIds, views,
							getApplicationContext());
				} else {
					// reset
					WidgetProgressBarHelper.resetProgress(100, config.progressBarIds, views, getApplicationContext());
				}

			}

			// The stored int is used directly as a drawable resource id; the unknown icon is the
			// fallback when nothing is stored.
			int value = buffer.getIntValue(config.bufferIdIcon, R.drawable.ic_unknown);

			setStatIcon(config.iconId, value, null);
			views.setInt(config.iconId, "setImageLevel", config.iconLevel);
		}
	}

	/**
	 * The same per-slot fill as updateData, but nothing is written to the PersistentBuffer.
	 */
	protected void setBufferedValues2() {
		IStatManager model = StatManager.getInstance(getApplicationContext());
		List<WidgetSlotConfig> configs = getConfig();

		for (WidgetSlotConfig config : configs) {
			Stat<Long> stat = model.getStat(config.statId);
			String value = getStatsValue(stat, config.unitDisplayed);
			views.setTextViewText(config.textId, value);
			if (config.progressBarIds != null) {
				setProgressBar(stat, config.progressBarIds, config.bufferIdProgress, config.bufferIdProgressMax);
			}
			setStatIcon(config.iconId, stat.getIconResource(), config.bufferIdIcon);
			views.setInt(config.iconId, "setImageLevel", config.iconLevel);
		}
	}

	protected void setAlphaBackground() {
		int alpha = SettingsWidget.getWidgetAlpha(getApplicationContext());

		if (WidgetProviderBase.osVersion >= WidgetProviderBase.FROYO) {

			// Maps the 0–100 setting onto 0–255. For example, 50 gives 127.5, truncated to 127,
			// and 100 gives 255.
			alpha = (int) (alpha * 2.55);
			// A result outside 0–255 leaves the background alpha unchanged.
			if (alpha > -1 && alpha < 256) {
				views.setInt(R.id.widget_bg, "setAlpha", alpha);
			}
		} else if (WidgetProviderBase.osVersion > WidgetProviderBase.CUPCAKE) {
			// Without the setAlpha path, the nearest lower pre-rendered background is picked. For
			// example, 75 is above 60, so it gets the 70 drawable; 0 or less gets the empty one.
			// At CUPCAKE or below nothing is changed.
			if (alpha >= 100) {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg);
			} else if (alpha > 80) {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg_90);
			} else if (alpha > 60) {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg_70);
			} else if (alpha > 40) {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg_50);
			} else if (alpha > 20) {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg_30);
			} else if (alpha > 0) {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg_10);
			} else {
				views.setImageViewResource(R.id.widget_bg, R.drawable.appwidget_bg_empty);
			}
		}

	}

	protected void setStatIcon(int resID, int iconRessource, String keyBufferIcon) {
		views.setImageViewResource(resID, iconRessource);
	}

	/**
	 * based on max and current value
	 * 
	 * @param stat
	 * @param goodWarnProgressIds
	 * @param keyBufferProgress
	 * @param keyBufferMax
	 */
	protected void setProgressBar(Stat<Long> stat, int[] goodWarnProgressIds, String keyBufferProgress, String keyBufferMax) {

		// This check comes before the LimitStat check, so remaining-days stats use the uncoloured
		// setProgress whatever useLimit says. The cast requires such a stat to also be a
		// LimitStat.
		if (stat instanceof RemainingDaysStat) {
			long max = ((LimitStat) stat).getMax();
			long progress = stat.getValue();
			WidgetProgressBarHelper.setProgress((int) progress, (int) max, goodWarnProgressIds, views,
					getApplicationContext());
		} else if (stat instanceof LimitStat && ((LimitStat) stat).useLimit()) {
			// Byte limits can exceed int range. For example, a max of 5,000,000,000 is divided by
			// 1024 once to 4,882,812, and progress is divided by the same factor so the ratio is
			// kept.
			long max = ((LimitStat) stat).getMax();
			long progress = stat.getValue();

			// scale down until the values fit into an int
			while (max > Integer.MAX_VALUE) {
				max = max / 1024;
				progress = progress / 1024;
			}
			// A remainder below what an int holds (usage far over the limit) stays negative as an int.
			progress = Math.max(progress, Integer.MIN_VALUE);

			WidgetProgressBarHelper.setProgressColored((int) progress, (int) max, goodWarnProgressIds, views,
					getApplicationContext());
		} else {
			// Stats with no active limit get the bar reset on a 100 scale.
			WidgetProgressBarHelper.resetProgress(100, goodWarnProgressIds, views, getApplicationContext());
		}
	}

	/**
	 * Creates the String value from a Stat.
	 * 
	 * @param stat
	 * @param addUnit
	 * 
	 * @return the value as string (depending on the unit)
	 */
	protected String getStatsValue(Stat<Long> stat, boolean addUnit) {
		String value = null;
		// Traffic stats take a three-argument toString with an extra true flag, while every other
		// stat uses the two-argument form. addUnit comes from the slot's unitDisplayed.
		if (stat instanceof TrafficStat) {
			value = ((TrafficStat) stat).toString(getApplicationContext(), addUnit, true);
		} else if (stat instanceof TrafficLimitStat) {
			value = ((TrafficLimitStat) stat).toString(getApplicationContext(), addUnit, true);
		} else {
			value = stat.toString(getApplicationContext(), addUnit);
		}
		return value;
	}

	/**
	 * A holder filled by subclasses. textId, iconId and progressBarIds are view ids in the layout,
	 * the bufferId fields are PersistentBuffer keys, and statId is passed to IStatManager.getStat.
	 * A null progressBarIds means the slot has no bar.
	 */
	public static class WidgetSlotConfig {
		public int textId;
		public int iconId;
		public int iconLevel;
		public int[] progressBarIds;
		public String bufferIdText;
		public String bufferIdIcon;
		public String bufferIdProgress;
		public String bufferIdProgressMax;
		public boolean unitDisplayed;
		public String statId;
	}
}
