/*
 * Holds sent and received byte counters for one named network interface. Every accessor locks the
 * instance, so a reader on another thread sees the latest value written.
 */
package nitro.phonestats.core.traffic;

public class InterfaceStats {

    private String interfaceName;

    /**
     * Both counters start at 0 and are replaced outright by the setters, not accumulated.
     */
    private long bytesSent;
    private long bytesReceived;

    public InterfaceStats(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public synchronized long getBytesSent() {
        return bytesSent;
    }

    public synchronized long getBytesReceived() {
        return bytesReceived;
    }

    public synchronized void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public synchronized void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public synchronized String getInterfaceName() {
        return interfaceName;
    }
}
