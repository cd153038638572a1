package nitro.phonestats.core;

import android.content.Context;

import java.util.Date;

import nitro.phonestats.core.helper.StatsUtils;

/**
 * Base record for one call or SMS. isBilled defaults to false, and the subclasses charge nothing
 * unless it is true.
 */
public class PhoneEvent {
	public String number;
	public Date datetime;
	public boolean isBilled;
	
	/**
	 * Class representing a single call
	 *
	 */
	public static class CallEvent extends PhoneEvent {
		private StatsUtils.TimingMode timingMode;
		
		/**
		 * create a CallEvent
		 * @param timingMode the timing mode used by this call
		 */
		public CallEvent (StatsUtils.TimingMode timingMode) {
			this.timingMode = timingMode;
			
			// A call with no timing mode starts out unbilled.
			if (timingMode == null) {
				isBilled = false;
			}
		}

		public enum CallAction {
			INCOMING_CALL,
			OUTGOING_CALL,
			FAILED_CALL,
			MISSED_CALL;
			
			public String toString(Context ctx) {
				if (this.equals(INCOMING_CALL))
					return "Incoming Call";
				else if (this.equals(OUTGOING_CALL))
					return "Outgoing Call";
				else if (this.equals(FAILED_CALL))
					return "Failed Call";
				else if (this.equals(MISSED_CALL))
					return "Missed Call";
				else
					return null;
			}
		}
		
		public CallAction action;
		public int duration;

		/**
		 * Gets the billed duration
		 * This value depends on the timing mode
		 * @return the billed duration of this call in seconds, 0 if this call has not been billed (isBilled == false)
		 */
		public Integer getBilledDuration() {
			// Unbilled calls return 0 without using the timing mode.
			if (isBilled)
				return StatsUtils.calcTiming(timingMode, duration);
			else
				return 0;
		}
	}
	
	
	/**
	 * this class represents a SMS-message
	 *
	 */
	public static class SmsEvent extends PhoneEvent {
		/**
		 * The split length this event was created with.
		 */
		private int messageSplitLength = 0;
		
		/**
		 * Create a SmsEvent
		 * @param messageSplitLength number of characters a paid SMS can contain, 0 if it is not known
		 */
		public SmsEvent (int messageSplitLength) {
			this.messageSplitLength = messageSplitLength;
		}
		

		public enum SmsAction {
			INCOMING_SMS,
			OUTGOING_SMS;
			
			public String toString(Context ctx) {
				if (this.equals(INCOMING_SMS))
					return "Incoming SMS";
				else if (this.equals(OUTGOING_SMS))
					return "Outgoing SMS";
				else
					return null;
			}
		}
		
		public SmsAction action;
		public int characters; 

		/**
		 * gets the number of SMS that are paid 
		 * @return number of billed SMS, 0 if SMS isnt paid that means isBilled == false
		 * if messageSplitLength is 0 then a billed SMS counts as 1
		 */
		public int getBilledMessages() {
			if (isBilled) {
				int smsCount = 0;
				
				// 0 means the split length is unknown, so a billed SMS counts as one message.
				if (messageSplitLength == 0) {
					smsCount = 1;
				} else {
					// Rounds up. For example, 161 characters with a split of 160 gives 1 + 1 = 2
					// messages, and 0 characters gives 0.
					smsCount = characters / messageSplitLength;
					
					if (characters % messageSplitLength != 0)
						smsCount++;
				}
				
				return smsCount;
			} else {
				return 0;
			}
		}
	}
}
