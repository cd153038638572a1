package nitro.phonestats.core.helper.formatter;

public class CallDuration {

    private long seconds;

    public CallDuration(long s) {
        seconds = s;
    }

    public long getSeconds() {
        return seconds;
    }

    /**
     * get the minutes, rounded up to the next full minute.
     *
     * @return the billing minutes
     */
    public int getMinutesCeiled() {
        // Any started minute counts: 61 s gives 2, 60 s gives 1, 0 s gives 0.
        return (int) Math.ceil(seconds / 60d);
    }

    public double getMinutes() {
        return seconds / 60d;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
