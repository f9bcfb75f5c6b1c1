/*
 * Stand-in for the LED matrix controller (a device, not rebuilt here). It keeps its .dat files in a
 * folder, sends its status to the phone's UDP port 4626 once a second and after each command, takes
 * uploads on TCP port 4626, and prints each command it gets.
 * Run: java stubs/device/LedDevice.java FOLDER [HOST]   (HOST, where the app runs: 127.0.0.1)
 */
package device;

import java.io.*;
import java.net.*;
import java.util.*;

public class LedDevice implements Closeable {
    final File folder;
    final InetSocketAddress phone;
    final DatagramSocket udp = new DatagramSocket();
    final ServerSocket tcp = new ServerSocket(4626);
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    public volatile byte[] frame;
    volatile String nextName;
    final Thread udpThread = new Thread(this::serveUdp), tcpThread = new Thread(this::serveTcp);

    public LedDevice(File folder, String host) throws IOException {
        this.folder = folder;
        phone = new InetSocketAddress(host, 4626);
        udp.setSoTimeout(1000);
        sendStatus();
        udpThread.start();
        tcpThread.start();
    }

    public static void main(String[] args) throws IOException {
        new LedDevice(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
    }

    File[] files() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".dat"));
        Arrays.sort(files);
        return files;
    }

    String name(File file) {
        return file.getName().substring(0, file.getName().length() - 4);
    }

    void say(String line) {
        System.out.println(line);
        heard.add(line);
    }

    synchronized void sendStatus() throws IOException {
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        File[] files = files();
        status.write(new byte[] {(byte) 0xFC, (byte) 0xC0, (byte) Math.min(files.length, 100)});
        for (int i = 0; i < files.length && i < 100; i++) {
            byte[] name = name(files[i]).getBytes("GBK");
            status.write(Math.min(name.length, 255));
            status.write(name, 0, Math.min(name.length, 255));
        }
        udp.send(new DatagramPacket(status.toByteArray(), status.size(), phone));
    }

    void serveUdp() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    udp.receive(packet);
                    if (packet.getLength() >= 2 && (buf[0] & 0xFF) == 0xFB) command(buf, packet.getLength());
                } catch (SocketTimeoutException e) {
                }
                sendStatus();
            } catch (IOException e) {
            }
        }
    }

    void command(byte[] b, int len) throws IOException {
        int index = len > 2 ? b[2] & 0xFF : 0;
        switch (b[1] & 0xFF) {
        case 0xC1:
            say("play " + index);
            break;
        case 0xC2:
            say("settings speed " + b[2] + " bright " + b[3] + " mode " + b[4] + " size "
                    + ((b[5] & 0xFF) | (b[6] & 0xFF) << 8 | (b[7] & 0xFF) << 16 | (b[8] & 0xFF) << 24));
            break;
        case 0xC3:
            File[] files = files();
            if (index < files.length && files[index].delete()) say("delete " + index + " " + name(files[index]));
            break;
        case 0xC4:
            nextName = new String(b, 2, len - 2, "GBK");
            say("name " + nextName);
            break;
        case 0xC6:
            frame = Arrays.copyOfRange(b, 2, len);
            say("frame " + frame.length + " bytes");
            for (int row = 0; row < frame.length; row += 48) {
                StringBuilder hex = new StringBuilder();
                for (int i = row; i < Math.min(row + 48, frame.length); i++) hex.append(String.format("%02X ", frame[i]));
                System.out.println(hex);
            }
            break;
        }
    }

    void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                new Thread(() -> upload(socket)).start();
            } catch (IOException e) {
            }
        }
    }

    /** Takes an upload as the app's TCPRW sends it: a 16-byte start frame, then 1030-byte data frames. */
    void upload(Socket connection) {
        try (Socket socket = connection) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] start = new byte[16], packet = new byte[1030];
            in.readFully(start);
            int size = (start[4] & 0xFF) | (start[5] & 0xFF) << 8 | (start[6] & 0xFF) << 16 | (start[7] & 0xFF) << 24;
            int nameEnd = 8;
            while (nameEnd < 16 && start[nameEnd] != 0) nameEnd++;
            out.write(new byte[] {(byte) 0xFC, (byte) 0xC7, 0});
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (data.size() < size) {
                in.readFully(packet);
                data.write(packet, 6, Math.min(1024, size - data.size()));
                if (data.size() == size) {
                    String name = nextName != null ? nextName : new String(start, 8, nameEnd - 8, "GBK");
                    nextName = null;
                    try (FileOutputStream file = new FileOutputStream(new File(folder, name + ".dat"))) {
                        data.writeTo(file);
                    }
                    say("stored " + name + ".dat, " + size + " bytes");
                    sendStatus();
                    try {
                        Thread.sleep(100); // the new status is out well before the last acknowledgement
                    } catch (InterruptedException e) {
                    }
                }
                out.write(new byte[] {(byte) 0xFC, (byte) 0xC8, packet[2], packet[3], packet[4], packet[5], 0});
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
        try {
            udpThread.join();
            tcpThread.join();
        } catch (InterruptedException e) {
        }
    }
}
