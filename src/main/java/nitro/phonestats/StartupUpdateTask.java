/*
 * Runs the startup sync off the UI thread: number correction, backend sync and event loading on
 * the shared StatManager, with each step's message shown in a progress overlay. A processing flag
 * on that singleton stops two tasks from syncing at once. onPreExecute either claims the flag or
 * marks this task to abort, in which case doInBackground does nothing, and onPostExecute clears
 * the flag only if this task claimed it. The screen is kept on from the start until the task ends.
 */
package nitro.phonestats;

import android.content.Context;
import android.os.AsyncTask;

import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.StartUpdateTaskView;

public final class StartupUpdateTask extends AsyncTask<Void, String, Void> {
	private final StartUpdateTaskView startupUpdateTaskView;
	private final boolean firstSyncNeeded;
	private IStatManager model;
	private Context context;
	/**
	 * Set on the UI thread in onPreExecute before doInBackground reads it.
	 */
	private boolean abort;

	public StartupUpdateTask(Context context, StartUpdateTaskView view, boolean firstSyncNeeded) {
		this.startupUpdateTaskView = view;
		this.firstSyncNeeded = firstSyncNeeded;
		this.context = context;
		model = StatManager.getInstance(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The task that holds the processing flag does the sync, so this one does nothing.
		if (abort)
			return null;

		// The message is skipped when the correction state is 2, but checkNumberCorrection still
		// runs in every case.
		if (Settings.getCorrectionState(context.getApplicationContext()) != 2)
			publishProgress(context.getString(R.string.sync_progress_correction));
		model.checkNumberCorrection();

		// The first progress message is shown only when no first sync is needed, yet syncBackend
		// runs either way.
		if (!firstSyncNeeded)
			publishProgress(context.getString(R.string.sync_progress_1));
		model.syncBackend();

		publishProgress(context.getString(R.string.sync_progress_2));
		model.loadEvents();

		startupUpdateTaskView.setLastUpdated(System.currentTimeMillis());
		// Static flag that other code can read to see that a full sync has finished; an aborted
		// task never sets it.
		Main.fullSyncEnded = true;
		return null;

	}


	@Override
	protected void onProgressUpdate(String... values) {
		// Every publishProgress call here passes exactly one string, so only values[0] is used.
		startupUpdateTaskView.setProgressOverlayText(values[0]);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		startupUpdateTaskView.dismissProgressOverlay();
		startupUpdateTaskView.setKeepScreenOn(false);
		if (!abort)
			model.setInProcessing(false);
		// Runs after every task, including aborted ones, and passes Main's shared error handler.
		NitroUtils.isPremium(context, Main.errorHandler);
	}

	@Override
	protected void onPreExecute() {
		if (!model.isInProcessing())
			model.setInProcessing(true);
		else
			abort = true;
		startupUpdateTaskView.setKeepScreenOn(true);
	}
}
