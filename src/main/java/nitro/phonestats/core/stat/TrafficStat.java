/*
 * Reads data traffic totals from TrafficEngine on every call, using one key for the total and
 * separate keys for incoming and outgoing traffic. Nothing is cached locally, so setValue is
 * rejected and reset, buffer and loadBuffered do nothing. Each reader maps
 * InterfaceNotAvailableException to -1. The toString overloads pick a direction and format the
 * result as a file size or in MB.
 */
package nitro.phonestats.core.stat;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Date;

import nitro.phonestats.R;
import nitro.phonestats.core.traffic.InterfaceStatsProvider;
import nitro.phonestats.core.traffic.TrafficEngine;

public class TrafficStat extends Stat<Long> {

	private String mIncomingKey;
	private String mOutgoingKey;

	public TrafficStat(Context ctx) {
		super(ctx);
	}

	public void setIncomingKey(String key) {
		this.mIncomingKey = key;
	}

	public String getIncomingKey() {
		return mIncomingKey;
	}

	public void setOutgoingKey(String key) {
		this.mOutgoingKey = key;
	}

	public String getOutgoingKey() {
		return mOutgoingKey;
	}

	/**
	 * Values come only from TrafficEngine, so setting one throws UnsupportedOperationException.
	 */
	public void setValue(Long value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The key must be set first. A value of -1 means the interface is not available.
	 */
	public Long getValue() {
		Long statValueByKey;
		try {
			statValueByKey = TrafficEngine.getStatValueByKey(getKey(), ctx);
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {
			statValueByKey = -1L;
		}
		return statValueByKey;
	}

	public Long getOutgoingValue() {
		Long statValueByKey;
		try {
			statValueByKey = TrafficEngine.getStatValueByKey(getOutgoingKey(),
					ctx);
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {
			statValueByKey = -1L;
		}
		return statValueByKey;
	}

	public Long getIncomingValue() {
		Long statValueByKey;
		try {
			statValueByKey = TrafficEngine.getStatValueByKey(getIncomingKey(),
					ctx);
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {
			statValueByKey = -1L;
		}
		return statValueByKey;
	}

	/**
	 * Returns null when the interface is not available.
	 */
	public Date getLastReset() {
		Date date = null;
		try {
			date = TrafficEngine.getStatResetDateByKey(getKey(), ctx);
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {
		}
		return date;
	}

	public String toString(Context ctx, boolean unitAdded) {
		return toString(ctx, unitAdded, false);
	}

	public String toString(Context ctx, boolean unitAdded, boolean forceMB) {
		return toString(ctx, unitAdded, forceMB, TrafficEngine.TrafficDirection.TOTAL);
	}

	/**
	 * The direction picks which value is formatted, but the not-discovered text depends only on
	 * the total value being -1. A direction value of -1 is therefore formatted as a number
	 * whenever the total is available.
	 */
	public String toString(Context ctx, boolean unitAdded, boolean forceMB,
			TrafficEngine.TrafficDirection dir) {

		Long lValue;
		if (dir == TrafficEngine.TrafficDirection.INCOMING)
			lValue = getIncomingValue();
		else if (dir == TrafficEngine.TrafficDirection.OUTGOING)
			lValue = getOutgoingValue();
		else
			lValue = getValue();

		String value;
		if (getValue() == -1)
			value = ctx.getString(R.string.interface_not_discovered_yet);
		else if (!forceMB)
			value = Formatter.formatFileSize(ctx, lValue);
		else
			value = TrafficEngine.formatDataNumberInMB(lValue, unitAdded);

		return value;
	}

	/**
	 * Totals live in TrafficEngine, so these overrides have nothing to clear or store.
	 */
	@Override
	public void reset() {
	}

	@Override
	public void buffer() {
	}

	@Override
	public void loadBuffered() {
	}

	abstract class AsyncResult {
		abstract void result(Long values);
	}

}
