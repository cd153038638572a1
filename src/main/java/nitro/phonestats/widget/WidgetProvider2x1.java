/*
 * WidgetProvider2x1 always hands updates to its nested two-slot service. That service fixes each
 * slot's text, icon and progress bar ids and its buffer keys once, in the constructor. Each
 * getConfig call then reads the 2x1 stat codes and one shared unit flag from SettingsWidget and
 * returns the two slots in display order. setOnClickIntents gives each button an intent chosen
 * from its own stat, while setSimpleOnClickIntents points both buttons at the app.
 */
package nitro.phonestats.widget;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.SettingsWidget;

public class WidgetProvider2x1 extends WidgetProviderBase {
	@Override
	protected Class<?> getService() {
		return WidgetUpdateService2x1.class;
	}

	public static class WidgetUpdateService2x1 extends HomescreenWidgetUpdateService {

		/**
		 * Reused across updates; getConfig rewrites only statId and unitDisplayed on these
		 * objects.
		 */
		private BaseWidgetUpdateService.WidgetSlotConfig slot1Config = new BaseWidgetUpdateService.WidgetSlotConfig();
		private BaseWidgetUpdateService.WidgetSlotConfig slot2Config = new BaseWidgetUpdateService.WidgetSlotConfig();

		public WidgetUpdateService2x1() {


			// Slot 1

			this.slot1Config.progressBarIds = PROGRESS_ID_1;
			this.slot1Config.textId = R.id.txt_first;
			this.slot1Config.iconId = R.id.img_first;
			// Each slot has its own four buffer keys: text, progress, max and icon, all prefixed
			// widget_2x1 so they differ from the 1x1 keys.
			this.slot1Config.bufferIdText = WIDGET_2x1_BUFFER_SLOT1;
			this.slot1Config.bufferIdProgress = WIDGET_2x1_BUFFER_SLOT1_PROGRESS;
			this.slot1Config.bufferIdProgressMax = WIDGET_2x1_BUFFER_SLOT1_MAX;
			this.slot1Config.bufferIdIcon = WIDGET_2x1_BUFFER_SLOT1_ICON;

			// Slot 2

			this.slot2Config.progressBarIds = PROGRESS_ID_2;
			this.slot2Config.textId = R.id.txt_second;
			this.slot2Config.iconId = R.id.img_second;
			this.slot2Config.bufferIdText = WIDGET_2x1_BUFFER_SLOT2;
			this.slot2Config.bufferIdProgress = WIDGET_2x1_BUFFER_SLOT2_PROGRESS;
			this.slot2Config.bufferIdProgressMax = WIDGET_2x1_BUFFER_SLOT2_MAX;
			this.slot2Config.bufferIdIcon = WIDGET_2x1_BUFFER_SLOT2_ICON;
		}

		// Extra Buffers
		private static final String WIDGET_2x1_BUFFER_SLOT1 = "widget_2x1_buffer_slot1";
		private static final String WIDGET_2x1_BUFFER_SLOT1_PROGRESS = "widget_2x1_buffer_slot1_progress";
		private static final String WIDGET_2x1_BUFFER_SLOT1_MAX = "widget_2x1_buffer_slot1_max";
		private static final String WIDGET_2x1_BUFFER_SLOT1_ICON = "widget_2x1_buffer_slot1_icon";
		private static final String WIDGET_2x1_BUFFER_SLOT2 = "widget_2x1_buffer_slot2";
		private static final String WIDGET_2x1_BUFFER_SLOT2_PROGRESS = "widget_2x1_buffer_slot2_progress";
		private static final String WIDGET_2x1_BUFFER_SLOT2_MAX = "widget_2x1_buffer_slot2_max";
		private static final String WIDGET_2x1_BUFFER_SLOT2_ICON = "widget_2x1_buffer_slot2_icon";

		/**
		 * Each array pairs two bar view ids for one slot: the call bars go to slot 1 and the SMS
		 * bars to slot 2.
		 */
		private static final int PROGRESS_ID_1[] = { R.id.bar_call_good,
				R.id.bar_call_warn };
		private static final int PROGRESS_ID_2[] = { R.id.bar_sms_good,
				R.id.bar_sms_warn };

		@Override
		protected List<BaseWidgetUpdateService.WidgetSlotConfig> getConfig() {
			NitroUtils.debug("Widget Update 2x1");

			// Get the user config for two widget slots for 2x1 widget
			List<String> codes = SettingsWidget
					.get2x1Configuration(getApplicationContext());

			// One setting controls units for both slots.
			boolean add = SettingsWidget.unitsAdded2x1(getApplicationContext());

			// The code list must hold at least two entries, or get throws
			// IndexOutOfBoundsException. Index 0 feeds the first slot and index 1 the second,
			// matching the button order in setOnClickIntents.
			this.slot1Config.statId = codes.get(0);
			this.slot1Config.unitDisplayed = add;
			this.slot2Config.statId = codes.get(1);
			this.slot2Config.unitDisplayed = add;

			// A fresh list is built on each call, but it holds the same reused config objects.
			List<BaseWidgetUpdateService.WidgetSlotConfig> result = new ArrayList<BaseWidgetUpdateService.WidgetSlotConfig>();
			result.add(this.slot1Config);
			result.add(this.slot2Config);

			return result;
		}

		@Override
		protected int getLayout() {
			return R.layout.widget2x1;
		}

		@Override
		protected Class<?> getProvider() {
			return WidgetProvider2x1.class;
		}

		@Override
		protected void setOnClickIntents() {
			// Settings are read again rather than using the stat ids stored by getConfig, so this
			// works whichever of the two runs first.
			IStatManager model = StatManager
					.getInstance(getApplicationContext());

			// Get the user config for two widget slots
			List<String> codes = SettingsWidget.get2x1Configuration(getApplicationContext());

			// Get the stats displayed in those two slots
			Stat<?> stat = model.getStat(codes.get(0));
			// The lookups use the same indexes as getConfig, so each button acts on the stat shown
			// in its slot.
			Stat<?> stat2 = model.getStat(codes.get(1));

			this.views.setOnClickPendingIntent(R.id.btn_first,
					decideIntent(stat));

			this.views.setOnClickPendingIntent(R.id.btn_second,
					decideIntent(stat2));
		}

		@Override
		protected void setSimpleOnClickIntents() {
			// Both buttons get the plain app-open intent, without looking up any stat.
			this.views.setOnClickPendingIntent(R.id.btn_first,
					createAppOpenIntent(getApplicationContext()));
			this.views.setOnClickPendingIntent(R.id.btn_second,
					createAppOpenIntent(getApplicationContext()));
		}
	}
}
