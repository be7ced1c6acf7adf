/*
 * Stand-in for the ChromeOS bridge process that links a USB drive to the app: not app code. The app
 * listens on three ports (command, data, status = base+1..3); the bridge connects to them on this
 * machine and carries each command: CBW on the status socket, answered by a short ack; the data
 * length and the data on the data socket (data-out payloads on the status socket, acked); then a
 * request for 13 bytes and the CSW on the data socket. Integers are 4-byte big-endian.
 */
package standin.drive;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketBridge implements Closeable {
    private final OpticalDrive drive;
    private volatile Socket command, data, status;
    private volatile boolean closed;

    private SocketBridge(OpticalDrive drive, Socket command, Socket data, Socket status) {
        this.drive = drive;
        this.command = command;
        this.data = data;
        this.status = status;
        Thread thread = new Thread(this::serve, "standin-socket-bridge");
        thread.setDaemon(true);
        thread.start();
    }

    private SocketBridge(OpticalDrive drive, int basePort) {
        this.drive = drive;
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket[] s = open(basePort);
                    command = s[0];
                    data = s[1];
                    status = s[2];
                    if (closed) close();
                    else serve();
                    return;
                } catch (IOException notYet) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
            }
        }, "standin-socket-bridge");
        thread.setDaemon(true);
        thread.start();
    }

    /** Connects in the background, retrying as the ChromeOS bridge does, once the app listens. */
    public static SocketBridge connectWhenListening(OpticalDrive drive, int basePort) {
        return new SocketBridge(drive, basePort);
    }

    /** Connects to the app's ports base+1..base+3 on this machine, retrying until timeoutMs passes. */
    public static SocketBridge connect(OpticalDrive drive, int basePort, long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                Socket[] s = open(basePort);
                return new SocketBridge(drive, s[0], s[1], s[2]);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                try { Thread.sleep(50); } catch (InterruptedException ie) { throw new IOException(ie); }
            }
        }
    }

    private static Socket[] open(int basePort) throws IOException {
        InetAddress host = InetAddress.getLoopbackAddress();
        Socket c = new Socket(host, basePort + 1);
        Socket d = new Socket(host, basePort + 2);
        Socket s = new Socket(host, basePort + 3);
        d.setTcpNoDelay(true);
        s.setTcpNoDelay(true);
        return new Socket[]{c, d, s};
    }

    private void serve() {
        try {
            DataInputStream statusIn = new DataInputStream(status.getInputStream());
            OutputStream statusOut = status.getOutputStream();
            DataInputStream dataIn = new DataInputStream(data.getInputStream());
            OutputStream dataOut = data.getOutputStream();
            byte[] cbw = new byte[31];
            while (!closed) {
                statusIn.readFully(cbw);
                ack(statusOut);
                int length = (cbw[8] & 0xFF) | (cbw[9] & 0xFF) << 8 | (cbw[10] & 0xFF) << 16 | (cbw[11] & 0xFF) << 24;
                boolean in = (cbw[12] & 0x80) != 0;
                byte[] cdb = new byte[16];
                System.arraycopy(cbw, 15, cdb, 0, 16);
                OpticalDrive.Reply reply;
                if (length > 0 && in) {
                    int asked = dataIn.readInt();
                    reply = drive.execute(cdb, null, asked);
                    dataOut.write(reply.data);
                    dataOut.flush();
                } else if (length > 0) {
                    byte[] payload = new byte[length];
                    statusIn.readFully(payload);
                    ack(statusOut);
                    reply = drive.execute(cdb, payload, 0);
                } else {
                    reply = drive.execute(cdb, null, 0);
                }
                dataIn.readInt();                       // the app asks for the 13-byte CSW
                byte[] csw = new byte[13];
                csw[0] = 'U'; csw[1] = 'S'; csw[2] = 'B'; csw[3] = 'S';
                csw[12] = (byte) reply.status;
                dataOut.write(csw);
                dataOut.flush();
            }
        } catch (IOException e) {
            // the app closed its sockets
        }
    }

    private static void ack(OutputStream out) throws IOException {
        out.write('A');
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (command != null) command.close();
        if (data != null) data.close();
        if (status != null) status.close();
    }
}
