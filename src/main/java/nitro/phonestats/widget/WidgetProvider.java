/*
 * WidgetProvider serves the small home-screen widget in either a two-slot or a one-slot layout. A
 * static flag picks the layout: onUpdate reloads it from Settings before handing off to the base
 * class, and getService reads it to return the matching nested update service. Each nested service
 * fixes view ids and buffer keys for its slots once, in its constructor. On every getConfig call
 * it then fills in each slot's stat id from the 1x1 widget settings and returns the slots in
 * display order. The two-slot service opens the app from one button, while the one-slot service
 * picks the click intent from the stat shown.
 */
package nitro.phonestats.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.settings.core.SettingsWidget;

public class WidgetProvider extends WidgetProviderBase
{
    //Check slot mode
	private static boolean oneslot = false;

	@Override
	protected Class<?> getService() {
		// Reads the static flag as last set by onUpdate; until any onUpdate has run in this
		// process it is false, so the two-slot service is returned.
		return oneslot ? WidgetUpdateService1x1_1Slot.class
				: WidgetUpdateService1x1.class;
	}
	
	//Override default implementation to handle 1 slot mode
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The flag is refreshed before delegating so that any getService call made during the base
		// update sees the current setting rather than the previous one. It is static, so every
		// instance of this provider shares it.
		oneslot = Settings.use1SlotWidget(context);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static class WidgetUpdateService1x1 extends HomescreenWidgetUpdateService {

		/**
		 * Slot configs are created once per service instance and reused; getConfig only overwrites
		 * their stat ids, so layout ids and buffer keys stay as set here.
		 */
		private BaseWidgetUpdateService.WidgetSlotConfig slot1Config = new BaseWidgetUpdateService.WidgetSlotConfig();
		private BaseWidgetUpdateService.WidgetSlotConfig slot2Config = new BaseWidgetUpdateService.WidgetSlotConfig();

		public WidgetUpdateService1x1() {

			// Slot 1
			this.slot1Config.unitDisplayed = false;
			// Null progress ids and null progress buffers leave this two-slot slot with text and
			// icon only.
			this.slot1Config.progressBarIds = null;
			this.slot1Config.textId = R.id.txt_first;
			this.slot1Config.iconId = R.id.img_first;
			// These key strings are identical to the slot 1 text and icon keys of the one-slot
			// service below.
			this.slot1Config.bufferIdText = WIDGET_1x1_BUFFER_SLOT1;
			this.slot1Config.bufferIdProgress = null;
			this.slot1Config.bufferIdProgressMax = null;
			this.slot1Config.bufferIdIcon = WIDGET_1x1_BUFFER_SLOT1_ICON;

			// Slot 2
			this.slot2Config.unitDisplayed = false;
			this.slot2Config.progressBarIds = null;
			this.slot2Config.textId = R.id.txt_second;
			this.slot2Config.iconId = R.id.img_second;
			this.slot2Config.bufferIdText = WIDGET_1x1_BUFFER_SLOT2;
			this.slot2Config.bufferIdProgress = null;
			this.slot2Config.bufferIdProgressMax = null;
			this.slot2Config.bufferIdIcon = WIDGET_1x1_BUFFER_SLOT2_ICON;
		}

		// Extra Buffers
		private static final String WIDGET_1x1_BUFFER_SLOT1 = "widget_1x1_buffer_slot1";
		private static final String WIDGET_1x1_BUFFER_SLOT1_ICON = "widget_1x1_buffer_slot1_icon";
		private static final String WIDGET_1x1_BUFFER_SLOT2 = "widget_1x1_buffer_slot2";
		private static final String WIDGET_1x1_BUFFER_SLOT2_ICON = "widget_1x1_buffer_slot2_icon";

		@Override
		protected List<BaseWidgetUpdateService.WidgetSlotConfig> getConfig() {

			NitroUtils.debug("Widget Update Microwidget");


			List<String> codes = SettingsWidget
					.get1x1Configuration(getApplicationContext());

			// The 1x1 configuration must hold at least two codes; a shorter list throws
			// IndexOutOfBoundsException. Index 0 feeds slot 1 and index 1 feeds slot 2.
			this.slot1Config.statId = codes.get(0);
			this.slot2Config.statId = codes.get(1);

			// A new list is built on each call, but it holds the same config objects, so entries
			// already returned change when getConfig runs again.
			List<BaseWidgetUpdateService.WidgetSlotConfig> config = new ArrayList<BaseWidgetUpdateService.WidgetSlotConfig>();
			config.add(this.slot1Config);
			config.add(this.slot2Config);
			return config;
		}

		@Override
		protected Class<?> getProvider() {
			return WidgetProvider.class;
		}

		@Override
		protected int getLayout() {
			return R.layout.widget;
		}

		@Override
		protected void setOnClickIntents() {
			// Only the app-open intent is attached, to a single button, whatever stats the two
			// slots show.
			views.setOnClickPendingIntent(R.id.btn_droidstats,
					createAppOpenIntent(getApplicationContext()));
		}

		@Override
		protected void setSimpleOnClickIntents() {
			// Simple and full click setup are the same for this layout.
			setOnClickIntents();
		}
	}

    public static class WidgetUpdateService1x1_1Slot extends HomescreenWidgetUpdateService
    {

		private BaseWidgetUpdateService.WidgetSlotConfig slot1Config = new BaseWidgetUpdateService.WidgetSlotConfig();

		public WidgetUpdateService1x1_1Slot() {

			// Unlike the two-slot service, this slot gets a pair of progress bar ids plus progress
			// and max buffers.
			this.slot1Config.progressBarIds = PROGRESS_ID_1;
			this.slot1Config.textId = R.id.txt_first;
			this.slot1Config.iconId = R.id.img_first;
			this.slot1Config.bufferIdText = WIDGET_1x1_BUFFER_SLOT1;
			this.slot1Config.bufferIdProgress = WIDGET_1x1_BUFFER_SLOT1_PROGRESS;
			this.slot1Config.bufferIdProgressMax = WIDGET_1x1_BUFFER_SLOT1_MAX;
			this.slot1Config.bufferIdIcon = WIDGET_1x1_BUFFER_SLOT1_ICON;
		}

    	// Extra Buffers
        private static final String WIDGET_1x1_BUFFER_SLOT1 = "widget_1x1_buffer_slot1";
        private static final String WIDGET_1x1_BUFFER_SLOT1_PROGRESS = "widget_1x1_buffer_slot1_progress";
        private static final String WIDGET_1x1_BUFFER_SLOT1_MAX = "widget_1x1_buffer_slot1_max";
        private static final String WIDGET_1x1_BUFFER_SLOT1_ICON = "widget_1x1_buffer_slot1_icon";

        /**
         * Two bar view ids, handed to the slot's progressBarIds.
         */
        private static final int PROGRESS_ID_1[] = {R.id.bar_call_good, R.id.bar_call_warn};

		@Override
		protected List<BaseWidgetUpdateService.WidgetSlotConfig> getConfig() {

			NitroUtils.debug("Widget Update Microwidget 1Slot");

			// Get the user config for the single slot of the 1x1 1 Slot widget
			List<String> codes = SettingsWidget
					.get1x1Configuration(getApplicationContext());

			// Only the first configured code is used, so the 1x1 configuration must hold at least
			// one entry.
			this.slot1Config.statId = codes.get(0);
			// Unit display is read from settings on each update, while the two-slot service always
			// leaves it false.
			this.slot1Config.unitDisplayed = SettingsWidget
					.unitsAdded1x1_OneSlot(getApplicationContext());

			List<BaseWidgetUpdateService.WidgetSlotConfig> config = new ArrayList<BaseWidgetUpdateService.WidgetSlotConfig>();
			config.add(this.slot1Config);
			return config;
		}

		@Override
		protected Class<?> getProvider() {
			return WidgetProvider.class;
		}

		@Override
		protected int getLayout() {
			return R.layout.widget_1slot;
		}

		@Override
		protected void setOnClickIntents() {
			// Reads the configuration again instead of using slot1Config.statId, so it does not
			// depend on getConfig having run first.
			IStatManager model = StatManager.getInstance(getApplicationContext());

			// Get the user config for the widget slot
			List<String> codes = SettingsWidget.get1x1Configuration(getApplicationContext());

			// Get the stat displayed in that slot
			Stat<?> stat = model.getStat(codes.get(0));

			// decideIntent chooses the click target from the stat looked up for this slot.
			this.views.setOnClickPendingIntent(R.id.btn_first,
					decideIntent(stat));

		}

		@Override
		protected void setSimpleOnClickIntents() {
			setOnClickIntents();
		}
		
    }
}
