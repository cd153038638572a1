/*
 * Declares an analyzer that runs over all data or a map of named Long stats between two dates,
 * exports events, and returns its events and scaled time series.
 */
package nitro.phonestats.core;

import java.util.Date;
import java.util.List;
import java.util.Map;

import nitro.phonestats.core.stat.Stat;

public interface IEventAnalyzer {
	public abstract void analyze();

	public abstract void analyze(Map<String, Stat<Long>> statsToCheck, Date start, Date end);

	public abstract void exportEvents(String statsFilename, String exportTag);

	public abstract List<Long> getTimeSeries(int scale);

	public abstract List<PhoneEvent> getEventlist();

}
