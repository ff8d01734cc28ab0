package app.messenger;

import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Allocates UDP port pairs, either by probing local ports or from a fixed pool of slots.
 */
class PortAllocator {

    /**
     * Twenty slots. Slot i stands for port slotBase + i * 2, e.g. slot 3 with slotBase 7000 gives
     * 7006.
     */
    private boolean[] slotUsed = new boolean[20];

    boolean enabled;

    String host;

    boolean useSlots;

    int slotBase;

    ArrayList sessionQueue = new ArrayList();

    ArrayList backlog = new ArrayList();

    void configure(boolean enabled, String host, boolean useSlots, int slotBase) {
        this.enabled = enabled;
        this.host = host;
        this.useSlots = useSlots;
        this.slotBase = slotBase;
    }

    /**
     * Allocates a pair of consecutive ports. Unless slots are used, local ports starting at
     * 6970 + usePort are probed first; if none is found, a port is taken from the slot pool.
     *
     * @param relayHost            host name the firewall packets are sent to
     * @param usePort              offset added to the first probed port
     * @param relayPort            destination port of the packets; the second local port sends to the port after it
     * @param sendUDP              if true, packets are sent from the probed ports to open the firewall
     * @param peerAddr             the peer's address, can be null
     * @param theFirewallAssistKey the firewall assist key sent to the peer
     * @return the allocated port, or 0 if the relay host is unusable or no port is available
     */
    int findFreePort(String relayHost, int usePort, int relayPort, boolean sendUDP, InetAddress peerAddr, String theFirewallAssistKey) {
        // Scan to see if there is a free udp port available
        if (!useSlots) {
            InetAddress addr;
            try {
                addr = InetAddress.getByName(relayHost);
            } catch (Throwable e) {
                return 0;
            }
            // Multicast relay hosts are not supported
            if (addr.isMulticastAddress()) {
                return 0;
            }
            // Pairs are probed two ports apart below 7070, e.g. usePort 0 tries 6970/6971,
            // 6972/6973, and so on up to 7068/7069.
            int port = (6970 + usePort);
            while (port < 7070) {
                DatagramSocket sock = null;
                DatagramSocket sock2 = null;
                try {
                    // Both ports of the pair must bind. Any failure here, including a failed send,
                    // moves on to the next pair.
                    sock = new DatagramSocket(port);
                    // the next port should work too
                    sock2 = new DatagramSocket(port + 1);
                    if (sendUDP) {
                        if (peerAddr != null) {
                            byte[] buf;
                            try {
                                // Falls back to the platform default charset if US-ASCII encoding
                                // throws.
                                buf = theFirewallAssistKey.getBytes("US-ASCII");
                            } catch (Throwable e1) {
                                buf = theFirewallAssistKey.getBytes();
                            }
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length, peerAddr, relayPort);
                            sock.send(pkt);
                            // If the sleep fails, the probe loop ends and allocation falls through
                            // to the slot pool below.
                            if (!SystemUtils.sleep(400)) {
                                sock.close();
                                sock2.close();
                                break;
                            }
                            sock.send(pkt);
                        }
                        byte[] buf = "Firewall Connection".getBytes();
                        sock.send(new DatagramPacket(buf, buf.length, addr, relayPort));
                        sock2.send(new DatagramPacket(buf, buf.length, addr, relayPort + 1));
                    }

                    // Both sockets are closed before the port number is returned, so the ports are
                    // left unbound.
                    sock.close();
                    sock2.close();
                    UVCLogger.log("Found port " + port);
                    return port;
                } catch (Throwable e) {
                    if (sock != null) {
                        sock.close();
                    }
                    if (sock2 != null) {
                        sock2.close();
                    }
                    port += 2;
                }
            }
        }

        // Reached when slots are used, or when probing found no free pair.
        for (int i = 0; i < slotUsed.length; ++i) {
            if (!slotUsed[i]) {
                slotUsed[i] = true;
                return slotBase + i * 2;
            }
        }

        // All 20 slots are taken.
        return 0;
    }

    /**
     * Releases a port number back into the slot pool
     *
     * @param port the port number to return to the pool.
     */
    void releasePort(int port) {
        if (useSlots || (port >= slotBase && port < slotBase + slotUsed.length * 2)) {
            // Reverses slotBase + i * 2, e.g. slotBase + 6 gives slot 3. The port must be one
            // handed out by the slot pool, or the index falls outside the array.
            slotUsed[(port - slotBase) / 2] = false;
        }
    }
}
