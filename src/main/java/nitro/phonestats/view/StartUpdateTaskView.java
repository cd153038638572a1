/*
 * Lets an update task control screen wake, last-update time and the progress overlay.
 */
package nitro.phonestats.view;

public interface StartUpdateTaskView {
	public void setKeepScreenOn(boolean on);
	public void setLastUpdated(long time);
	public void dismissProgressOverlay();
	public void setProgressOverlayText(String string);
}
