/*
 * A UDP socket bound to an ephemeral port (port 0) on a given local address, with a
 * ParcelFileDescriptor for it created at construction.
 */
package app.vpn2;

import android.os.ParcelFileDescriptor;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class BoundDatagramSocket extends DatagramSocket {

	    public final ParcelFileDescriptor descriptor;

	    public BoundDatagramSocket(InetAddress bindTo) throws SocketException {
	        super(0, bindTo);
            this.descriptor = ParcelFileDescriptor.fromDatagramSocket(this);
	    }
	}
