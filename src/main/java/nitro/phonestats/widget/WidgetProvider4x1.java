/*
 * Drives a four-slot home-screen widget: the provider only names its update service, and the
 * nested service supplies the base update service with a layout, per-slot view ids, buffer keys
 * and click targets. Slot configs are built once in the constructor with fixed view ids and keys.
 * On each call, getConfig refreshes every slot's stat id and unit flag from the current widget
 * settings. setOnClickIntents reads the same four settings entries and binds each button to an
 * intent chosen for its stat, while setSimpleOnClickIntents binds all four buttons to the app-open
 * intent.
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

public class WidgetProvider4x1 extends WidgetProviderBase {

	@Override
	protected Class<?> getService() {
		// WidgetProviderBase.onUpdate starts this service class, so changing it redirects every
		// update for this widget.
		return WidgetUpdateService4x1.class;
	}
	
	/**
	 * The four slot configs are instance fields reused across calls, so each getConfig call
	 * overwrites the previous stat ids instead of allocating new configs.
	 */
	public static class WidgetUpdateService4x1 extends HomescreenWidgetUpdateService{
		/**
		 * Each slot gets its own text, progress, max and icon key, and all sixteen keys differ, so
		 * values stored for one slot cannot overwrite another's.
		 */
		private static final String WIDGET_4x1_BUFFER_SLOT1 = "widget_4x1_buffer_slot1";
		private static final String WIDGET_4x1_BUFFER_SLOT2 = "widget_4x1_buffer_slot2";
		private static final String WIDGET_4x1_BUFFER_SLOT3 = "widget_4x1_buffer_slot3";
		private static final String WIDGET_4x1_BUFFER_SLOT4 = "widget_4x1_buffer_slot4";
		
		private static final String WIDGET_4x1_BUFFER_SLOT1_PROGRESS = "widget_4x1_buffer_slot1_progress";
		private static final String WIDGET_4x1_BUFFER_SLOT2_PROGRESS = "widget_4x1_buffer_slot2_progress";
		private static final String WIDGET_4x1_BUFFER_SLOT3_PROGRESS = "widget_4x1_buffer_slot3_progress";
		private static final String WIDGET_4x1_BUFFER_SLOT4_PROGRESS = "widget_4x1_buffer_slot4_progress";
		
		private static final String WIDGET_4x1_BUFFER_SLOT1_MAX = "widget_4x1_buffer_slot1_max";
		private static final String WIDGET_4x1_BUFFER_SLOT2_MAX = "widget_4x1_buffer_slot2_max";
		private static final String WIDGET_4x1_BUFFER_SLOT3_MAX = "widget_4x1_buffer_slot3_max";
		private static final String WIDGET_4x1_BUFFER_SLOT4_MAX = "widget_4x1_buffer_slot4_max";
		
		private static final String WIDGET_4x1_BUFFER_SLOT1_ICON = "widget_4x1_buffer_slot1_icon";
		private static final String WIDGET_4x1_BUFFER_SLOT2_ICON = "widget_4x1_buffer_slot2_icon";
		private static final String WIDGET_4x1_BUFFER_SLOT3_ICON = "widget_4x1_buffer_slot3_icon";
		private static final String WIDGET_4x1_BUFFER_SLOT4_ICON = "widget_4x1_buffer_slot4_icon";
		
		/**
		 * Each slot has two bar ids, a good and a warn variant, which are passed together as that
		 * slot's progressBarIds.
		 */
		private static final int[] PROGRESS_ID_1 = {R.id.bar_call_good,R.id.bar_call_warn};
		private static final int[] PROGRESS_ID_2 = {R.id.bar_sms_good,R.id.bar_sms_warn};
		private static final int[] PROGRESS_ID_3 = {R.id.bar_third_good,R.id.bar_third_warn};
		private static final int[] PROGRESS_ID_4 = {R.id.bar_traffic_good,R.id.bar_traffic_warn};
		
		private WidgetSlotConfig slot1Config = new WidgetSlotConfig();
		private WidgetSlotConfig slot2Config = new WidgetSlotConfig();
		private WidgetSlotConfig slot3Config = new WidgetSlotConfig();
		private WidgetSlotConfig slot4Config = new WidgetSlotConfig();
		
		/**
		 * Only the fixed view ids and keys are set here; statId and unitDisplayed stay unset until
		 * getConfig fills them in.
		 */
		public WidgetUpdateService4x1(){
			slot1Config.progressBarIds = PROGRESS_ID_1;
			slot1Config.textId = R.id.txt_first;
			slot1Config.iconId = R.id.img_first;
			slot1Config.bufferIdText = WIDGET_4x1_BUFFER_SLOT1;
			slot1Config.bufferIdProgress = WIDGET_4x1_BUFFER_SLOT1_PROGRESS;
			slot1Config.bufferIdProgressMax = WIDGET_4x1_BUFFER_SLOT1_MAX;
			slot1Config.bufferIdIcon = WIDGET_4x1_BUFFER_SLOT1_ICON;
			
			slot2Config.progressBarIds = PROGRESS_ID_2;
			slot2Config.textId = R.id.txt_second;
			slot2Config.iconId = R.id.img_second;
			slot2Config.bufferIdText = WIDGET_4x1_BUFFER_SLOT2;
			slot2Config.bufferIdProgress = WIDGET_4x1_BUFFER_SLOT2_PROGRESS;
			slot2Config.bufferIdProgressMax = WIDGET_4x1_BUFFER_SLOT2_MAX;
			slot2Config.bufferIdIcon = WIDGET_4x1_BUFFER_SLOT2_ICON;
			
			slot3Config.progressBarIds = PROGRESS_ID_3;
			slot3Config.textId = R.id.txt_third;
			slot3Config.iconId = R.id.img_third;
			slot3Config.bufferIdText = WIDGET_4x1_BUFFER_SLOT3;
			slot3Config.bufferIdProgress = WIDGET_4x1_BUFFER_SLOT3_PROGRESS;
			slot3Config.bufferIdProgressMax = WIDGET_4x1_BUFFER_SLOT3_MAX;
			slot3Config.bufferIdIcon = WIDGET_4x1_BUFFER_SLOT3_ICON;
			
			
			slot4Config.progressBarIds = PROGRESS_ID_4;
			slot4Config.textId = R.id.txt_forth;
			slot4Config.iconId = R.id.img_forth;
			slot4Config.bufferIdText = WIDGET_4x1_BUFFER_SLOT4;
			slot4Config.bufferIdProgress = WIDGET_4x1_BUFFER_SLOT4_PROGRESS;
			slot4Config.bufferIdProgressMax = WIDGET_4x1_BUFFER_SLOT4_MAX;
			slot4Config.bufferIdIcon = WIDGET_4x1_BUFFER_SLOT4_ICON;
			
			
		}
			
		@Override
		protected List<WidgetSlotConfig> getConfig() {
			NitroUtils.debug("Widget Update 4x1");
			// The list must hold at least four entries, because config.get(3) throws
			// IndexOutOfBoundsException otherwise; any entries after the fourth are ignored.
			List<String> config = SettingsWidget.get4x1Configuration(getApplicationContext());
			// A single units flag applies to all four slots alike.
			boolean displayUnit = SettingsWidget.unitsAdded4x1(getApplicationContext());

			slot1Config.statId = config.get(0);
			slot1Config.unitDisplayed = displayUnit;
			slot2Config.statId = config.get(1);
			slot2Config.unitDisplayed = displayUnit;
			slot3Config.statId = config.get(2);
			slot3Config.unitDisplayed = displayUnit;
			slot4Config.statId = config.get(3);
			slot4Config.unitDisplayed = displayUnit;
			// The list order slot1 to slot4 matches settings indices 0 to 3 and the view ids first
			// to forth.
			ArrayList<WidgetSlotConfig> slotConfigs = new ArrayList<WidgetSlotConfig>();
			slotConfigs.add(slot1Config);
			slotConfigs.add(slot2Config);
			slotConfigs.add(slot3Config);
			slotConfigs.add(slot4Config);
			return slotConfigs;
		
		}

		@Override
		protected int getLayout() {
			return R.layout.widget4x1;
		}

		@Override
		protected Class<?> getProvider() {
			return WidgetProvider4x1.class;
		}

		@Override
		protected void setOnClickIntents() {
			// Settings are read again here rather than taken from the slot configs, so the intents
			// follow the settings as they are at this call. Index 0 goes to btn_first and index 3
			// to btn_forth, the same order that getConfig uses.
			IStatManager model = StatManager.getInstance(this.getApplicationContext());
			List<String> config = SettingsWidget.get4x1Configuration(this.getApplicationContext());
			Stat<?> stat = model.getStat(config.get(0));
			Stat<?> stat2 = model.getStat(config.get(1));
			Stat<?> stat3 = model.getStat(config.get(2));
			Stat<?> stat4 = model.getStat(config.get(3));
			
			// decideIntent picks the target for each stat separately, so two slots showing the
			// same stat get the same kind of intent.
			views.setOnClickPendingIntent(R.id.btn_first, decideIntent(stat));
			views.setOnClickPendingIntent(R.id.btn_second, decideIntent(stat2));
			views.setOnClickPendingIntent(R.id.btn_third, decideIntent(stat3));
			views.setOnClickPendingIntent(R.id.btn_forth, decideIntent(stat4));
		}

		@Override
		protected void setSimpleOnClickIntents() {
			// Each button receives a freshly created app-open intent, whatever stat its slot
			// shows.
			views.setOnClickPendingIntent(R.id.btn_first, createAppOpenIntent(this.getApplicationContext()));
			views.setOnClickPendingIntent(R.id.btn_second, createAppOpenIntent(this.getApplicationContext()));
			views.setOnClickPendingIntent(R.id.btn_third, createAppOpenIntent(this.getApplicationContext()));
			views.setOnClickPendingIntent(R.id.btn_forth, createAppOpenIntent(this.getApplicationContext()));
		}
	}
}
