/*
 * Runs a subclass's work off the UI thread while a modal progress dialog is shown, and dismisses
 * the dialog when the work ends.
 */
package nitro.phonestats.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import nitro.phonestats.core.helper.NitroUtils;

/****************************************************************************
 * Provides a simple way to create a background task showing an progressdialog
 ********************************************************************************/
public abstract class ProgressTask extends AsyncTask<Void, Void, Void>
{
	private Context ctx;
	ProgressDialog progressDialog;

	public ProgressTask(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = ProgressDialog.show(ctx, "In progress", "Loading...");
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			// Calls the no-argument overload that subclasses implement; an exception goes to
			// onException instead, so the task still finishes and onPostExecute dismisses the
			// dialog.
			doInBackground();
		}
		catch (Exception e)
		{
			onException(e);
		}
		return null;
	}

	/**
	 * Runs on the background thread, so an override must not touch views; by default only the
	 * exception's message is logged.
	 */
	protected void onException(Exception e)
	{
		NitroUtils.log(e.getMessage());
	}

	/* to be overridden */
	protected abstract void doInBackground();

	@Override
	protected void onPostExecute(Void result)
	{
		progressDialog.dismiss();
	}

}
