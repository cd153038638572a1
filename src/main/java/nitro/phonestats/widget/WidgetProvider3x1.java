/*
 * WidgetProvider3x1 always hands updates to its nested three-slot service. The service builds
 * three slot configs in its constructor, each with its own text, icon and progress bar view ids
 * and its own four buffer keys. On each getConfig call it copies three stat codes and one unit
 * flag from the 3x1 settings into those configs and returns them in display order.
 * setOnClickIntents looks the same three codes up as stats and gives each button an intent chosen
 * from its stat, while setSimpleOnClickIntents gives all three buttons the app-open intent.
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

public class WidgetProvider3x1 extends WidgetProviderBase {
	@Override
	protected Class<?> getService() {
		return WidgetUpdateService3x1.class;
	}

	public static class WidgetUpdateService3x1 extends HomescreenWidgetUpdateService {

		/**
		 * All three configs live for the life of the service instance; only statId and
		 * unitDisplayed change after construction.
		 */
		private BaseWidgetUpdateService.WidgetSlotConfig slot1Config = new BaseWidgetUpdateService.WidgetSlotConfig();
		private BaseWidgetUpdateService.WidgetSlotConfig slot2Config = new BaseWidgetUpdateService.WidgetSlotConfig();
		private BaseWidgetUpdateService.WidgetSlotConfig slot3Config = new BaseWidgetUpdateService.WidgetSlotConfig();

		public WidgetUpdateService3x1() {

			// Slot 1

			this.slot1Config.progressBarIds = PROGRESS_ID_1;
			this.slot1Config.textId = R.id.txt_first;
			this.slot1Config.iconId = R.id.img_first;
			// Buffer keys are prefixed widget_3x1 and numbered per slot, so they differ from the
			// 1x1 and 2x1 keys and from the other slots here.
			this.slot1Config.bufferIdText = WIDGET_3x1_BUFFER_SLOT1;
			this.slot1Config.bufferIdProgress = WIDGET_3x1_BUFFER_SLOT1_PROGRESS;
			this.slot1Config.bufferIdProgressMax = WIDGET_3x1_BUFFER_SLOT1_MAX;
			this.slot1Config.bufferIdIcon = WIDGET_3x1_BUFFER_SLOT1_ICON;

			// Slot 2

			this.slot2Config.progressBarIds = PROGRESS_ID_2;
			this.slot2Config.textId = R.id.txt_second;
			this.slot2Config.iconId = R.id.img_second;
			this.slot2Config.bufferIdText = WIDGET_3x1_BUFFER_SLOT2;
			this.slot2Config.bufferIdProgress = WIDGET_3x1_BUFFER_SLOT2_PROGRESS;
			this.slot2Config.bufferIdProgressMax = WIDGET_3x1_BUFFER_SLOT2_MAX;
			this.slot2Config.bufferIdIcon = WIDGET_3x1_BUFFER_SLOT2_ICON;

			// Slot 3

			this.slot3Config.progressBarIds = PROGRESS_ID_3;
			this.slot3Config.textId = R.id.txt_third;
			this.slot3Config.iconId = R.id.img_third;
			this.slot3Config.bufferIdText = WIDGET_3x1_BUFFER_SLOT3;
			this.slot3Config.bufferIdProgress = WIDGET_3x1_BUFFER_SLOT3_PROGRESS;
			this.slot3Config.bufferIdProgressMax = WIDGET_3x1_BUFFER_SLOT3_MAX;
			this.slot3Config.bufferIdIcon = WIDGET_3x1_BUFFER_SLOT3_ICON;
		}

		// Extra Buffers
		private static final String WIDGET_3x1_BUFFER_SLOT1 = "widget_3x1_buffer_slot1";
		private static final String WIDGET_3x1_BUFFER_SLOT1_PROGRESS = "widget_3x1_buffer_slot1_progress";
		private static final String WIDGET_3x1_BUFFER_SLOT1_MAX = "widget_3x1_buffer_slot1_max";
		private static final String WIDGET_3x1_BUFFER_SLOT1_ICON = "widget_3x1_buffer_slot1_icon";
		private static final String WIDGET_3x1_BUFFER_SLOT2 = "widget_3x1_buffer_slot2";
		private static final String WIDGET_3x1_BUFFER_SLOT2_PROGRESS = "widget_3x1_buffer_slot2_progress";
		private static final String WIDGET_3x1_BUFFER_SLOT2_MAX = "widget_3x1_buffer_slot2_max";
		private static final String WIDGET_3x1_BUFFER_SLOT2_ICON = "widget_3x1_buffer_slot2_icon";
		private static final String WIDGET_3x1_BUFFER_SLOT3 = "widget_3x1_buffer_slot3";
		private static final String WIDGET_3x1_BUFFER_SLOT3_PROGRESS = "widget_3x1_buffer_slot3_progress";
		private static final String WIDGET_3x1_BUFFER_SLOT3_MAX = "widget_3x1_buffer_slot3_max";
		private static final String WIDGET_3x1_BUFFER_SLOT3_ICON = "widget_3x1_buffer_slot3_icon";

		/**
		 * Two bar view ids per slot: the call bars go to slot 1, the SMS bars to slot 2 and the
		 * traffic bars to slot 3.
		 */
		private static final int PROGRESS_ID_1[] = { R.id.bar_call_good,
				R.id.bar_call_warn };
		private static final int PROGRESS_ID_2[] = { R.id.bar_sms_good,
				R.id.bar_sms_warn };
		private static final int PROGRESS_ID_3[] = { R.id.bar_traffic_good,
				R.id.bar_traffic_warn };

		@Override
		protected List<BaseWidgetUpdateService.WidgetSlotConfig> getConfig() {
			NitroUtils.debug("Widget Update 3x1");

			// Get the user config for three widget slots for 3x1 widget
			List<String> codes = SettingsWidget
					.get3x1Configuration(getApplicationContext());

			// One unit setting applies to all three slots alike.
			boolean add = SettingsWidget.unitsAdded3x1(getApplicationContext());

			// The 3x1 configuration must hold at least three codes; with fewer, get throws
			// IndexOutOfBoundsException before any slot list is returned. Index n feeds slot n+1.
			this.slot1Config.statId = codes.get(0);
			this.slot1Config.unitDisplayed = add;
			this.slot2Config.statId = codes.get(1);
			this.slot2Config.unitDisplayed = add;
			this.slot3Config.statId = codes.get(2);
			this.slot3Config.unitDisplayed = add;

			// A new list is built on each call, but it holds the same config objects, in slot
			// order 1, 2, 3.
			List<BaseWidgetUpdateService.WidgetSlotConfig> result = new ArrayList<BaseWidgetUpdateService.WidgetSlotConfig>();
			result.add(this.slot1Config);
			result.add(this.slot2Config);
			result.add(this.slot3Config);

			return result;
		}

		@Override
		protected int getLayout() {
			return R.layout.widget3x1;
		}

		@Override
		protected Class<?> getProvider() {
			return WidgetProvider3x1.class;
		}

		@Override
		protected void setOnClickIntents() {
			// Settings are re-read here instead of using the stat ids set in getConfig, so the
			// buttons follow the current configuration even if getConfig has not run.
			IStatManager model = StatManager
					.getInstance(getApplicationContext());

			// Get the user config for three widget slots
			List<String> codes = SettingsWidget.get3x1Configuration(getApplicationContext());

			// Get the stats displayed in those three slots
			Stat<?> stat = model.getStat(codes.get(0));
			Stat<?> stat2 = model.getStat(codes.get(1));
			Stat<?> stat3 = model.getStat(codes.get(2));

			// Each button gets the intent for the stat at the same index as its slot, so button
			// order must match the slot order in getConfig.
			this.views.setOnClickPendingIntent(R.id.btn_first, decideIntent(stat));
			this.views.setOnClickPendingIntent(R.id.btn_second, decideIntent(stat2));
			this.views.setOnClickPendingIntent(R.id.btn_third, decideIntent(stat3));
		}

		@Override
		protected void setSimpleOnClickIntents() {
			// No stat lookup happens here; every button opens the app.
			this.views.setOnClickPendingIntent(R.id.btn_first, createAppOpenIntent(getApplicationContext()));
			this.views.setOnClickPendingIntent(R.id.btn_second, createAppOpenIntent(getApplicationContext()));
			this.views.setOnClickPendingIntent(R.id.btn_third, createAppOpenIntent(getApplicationContext()));
		}
	}
}
