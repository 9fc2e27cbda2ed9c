// Stand-in for the tracking servers (Traccar, OsmAnd, DOST, Wialon IPS, Wialon retranslator), which
// cannot be had here. It listens on loopback only, writes down every message it receives and answers
// as each protocol expects. Run: java stubs/server/StandInServer.java [port]  (0 = any free port)
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer implements Closeable {

    private final ServerSocket mServerSocket = new ServerSocket();
    private final List<String> mMessages = new ArrayList<>();
    private final List<Socket> mSockets = new CopyOnWriteArrayList<>();
    private final List<OutputStream> mIpsOutputs = new CopyOnWriteArrayList<>();
    private final boolean mEcho;
    private volatile int mOsmAndStatus = 200;

    private StandInServer(int port, boolean echo) throws IOException {
        mEcho = echo;
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread acceptor = new Thread(this::acceptLoop, "StandInServer-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, false);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 5055, true);
        System.out.println("StandInServer listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join(); // until killed
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** A copy of all messages received so far, each "Protocol: text". */
    public List<String> messages() {
        synchronized (mMessages) {
            return new ArrayList<>(mMessages);
        }
    }

    /** Waits for a received message containing text; returns it, or null after timeoutMillis. */
    public String awaitMessage(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mMessages) {
            while (true) {
                for (String message : mMessages) {
                    if (message.contains(text)) {
                        return message;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mMessages.wait(left);
            }
        }
    }

    /** HTTP status the OsmAnd side answers with (200 by default; anything else refuses). */
    public void setOsmAndStatus(int status) {
        mOsmAndStatus = status;
    }

    /** Sends a line (e.g. "#M#text", "#UC#...") to every open Wialon IPS connection; returns how many got it. */
    public int send(String line) {
        byte[] bytes = (line.endsWith("\r\n") ? line : line + "\r\n").getBytes(StandardCharsets.UTF_8);
        int count = 0;
        for (OutputStream out : mIpsOutputs) {
            try {
                write(out, bytes);
                count++;
            } catch (IOException e) {
                mIpsOutputs.remove(out);
            }
        }
        return count;
    }

    @Override
    public void close() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : mSockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                mSockets.add(socket);
                Thread connection = new Thread(() -> serve(socket), "StandInServer-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // server socket closed
            }
        }
    }

    /** Tells the protocol from the first bytes of the connection. */
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.mark(4);
            byte[] head = in.readNBytes(4);
            in.reset();
            String start = new String(head, StandardCharsets.ISO_8859_1);
            if (head.length == 4 && head[2] == 0 && head[3] == 0) {
                serveRetranslator(in, out); // 4-byte little-endian length below 65536
            } else if (start.startsWith("$")) {
                String line;
                while ((line = readLine(in)) != null) {
                    record("Traccar", line);
                }
            } else if (start.startsWith("ID#")) {
                serveDost(socket, in);
            } else if (start.startsWith("#")) {
                serveWialonIps(in, out);
            } else {
                serveOsmAnd(in, out);
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            mSockets.remove(socket);
        }
    }

    /** HTTP requests; the connection is kept open unless the client asks to close it. */
    private void serveOsmAnd(InputStream in, OutputStream out) throws IOException {
        String requestLine;
        while ((requestLine = readLine(in)) != null) {
            if (requestLine.isEmpty()) {
                continue;
            }
            int length = 0;
            boolean close = requestLine.endsWith("HTTP/1.0");
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-length:")) {
                    length = Integer.parseInt(lower.substring(15).trim());
                } else if (lower.startsWith("connection:")) {
                    close = lower.contains("close");
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            record("OsmAnd", body.isEmpty() ? requestLine : requestLine + " " + body);
            int status = mOsmAndStatus;
            String response = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Refused") + "\r\n"
                    + "Content-Length: 0\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
            write(out, response.getBytes(StandardCharsets.US_ASCII));
            if (close) {
                return;
            }
        }
    }

    /** DOST records have no end mark: a record ends at the next "ID#", or when the line goes quiet. */
    private void serveDost(Socket socket, InputStream in) throws IOException {
        socket.setSoTimeout(300);
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        while (true) {
            int n;
            try {
                n = in.read(buffer);
            } catch (SocketTimeoutException e) {
                n = 0;
            }
            if (n > 0) {
                pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
            int next;
            while ((next = pending.indexOf("ID#", 1)) > 0) {
                record("DOST", pending.substring(0, next).trim());
                pending.delete(0, next);
            }
            if (n <= 0 && pending.length() > 0) {
                record("DOST", pending.toString().trim());
                pending.setLength(0);
            }
            if (n < 0) {
                return;
            }
        }
    }

    private void serveWialonIps(InputStream in, OutputStream out) throws IOException {
        mIpsOutputs.add(out);
        try {
            String line;
            while ((line = readLine(in)) != null) {
                String answer;
                if (line.startsWith("#I#")) {
                    // "#I#<bytes>;<chunk>;<chunks>;<date>;<time>;<name>" then the raw chunk bytes
                    String[] fields = line.substring(3).split(";");
                    byte[] data = in.readNBytes(Integer.parseInt(fields[0]));
                    int chunk = Integer.parseInt(fields[1]);
                    record("WialonIPS", line + " (" + data.length + " bytes)");
                    // after the last chunk the whole image is confirmed as well
                    answer = "#AI#" + chunk + ";1" + (chunk + 1 >= Integer.parseInt(fields[2]) ? "\r\n#AI#1" : "");
                } else {
                    record("WialonIPS", line);
                    answer = answerWialonIps(line);
                }
                if (answer != null) {
                    write(out, (answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            mIpsOutputs.remove(out);
        }
    }

    private static String answerWialonIps(String line) {
        if (line.startsWith("#L#")) {
            // Every login is accepted with #AL#1, whatever id and password it carries; a Wialon
            // IPS server checks the password and can answer with a refusal code instead.
            return "#AL#1";
        } else if (line.startsWith("#SD#")) {
            // #SD# and #D# are always acknowledged with 1 without looking at their fields; a
            // Wialon IPS server answers a malformed time, position or other field with an error
            // code.
            return "#ASD#1";
        } else if (line.startsWith("#D#")) {
            return "#AD#1";
        } else if (line.startsWith("#B#")) {
            return "#AB#" + line.substring(3).split("\\|").length;
        } else if (line.startsWith("#P#")) {
            return "#AP#";
        } else if (line.startsWith("#M#")) {
            return "#AM#1";
        }
        return null;
    }

    /** Each packet: 4-byte little-endian length, then the packet; each is answered with 0x11. */
    private void serveRetranslator(InputStream in, OutputStream out) throws IOException {
        byte[] length;
        while ((length = in.readNBytes(4)).length == 4) {
            int size = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] packet = in.readNBytes(size);
            if (packet.length < size) {
                return;
            }
            record("Retranslator", describeRetranslatorPacket(ByteBuffer.wrap(packet)));
            write(out, new byte[] {0x11});
        }
    }

    /** Header: id, NUL, time and flags (big-endian); blocks: type, size (big-endian), hidden, data type, name, value. */
    private static String describeRetranslatorPacket(ByteBuffer packet) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("id=").append(readCString(packet));
            sb.append(" time=").append(packet.getInt()).append(" flags=").append(packet.getInt());
            describeBlocks(packet, sb);
        } catch (RuntimeException e) {
            sb.append(" (malformed)");
        }
        return sb.toString();
    }

    private static void describeBlocks(ByteBuffer packet, StringBuilder sb) {
        while (packet.remaining() >= 6) {
            packet.getShort();
            int end = packet.getInt() + packet.position();
            packet.get(); // hidden
            byte dataType = packet.get();
            String name = readCString(packet);
            sb.append("; ").append(name).append('=');
            if ("posinfo".equals(name)) {
                packet.order(ByteOrder.LITTLE_ENDIAN);
                double lon = packet.getDouble(), lat = packet.getDouble(), alt = packet.getDouble();
                packet.order(ByteOrder.BIG_ENDIAN);
                sb.append("lon:").append(lon).append(",lat:").append(lat).append(",alt:").append(alt)
                        .append(",speed:").append(packet.getShort()).append(",course:").append(packet.getShort())
                        .append(",sats:").append(packet.get());
            } else if (dataType == 1) {
                sb.append(readCString(packet));
            } else if (dataType == 4) {
                sb.append(packet.order(ByteOrder.LITTLE_ENDIAN).getDouble());
                packet.order(ByteOrder.BIG_ENDIAN);
            } else {
                while (packet.position() < end) {
                    sb.append(String.format("%02X", packet.get()));
                }
            }
            packet.position(end);
        }
    }

    private static String readCString(ByteBuffer buffer) {
        int start = buffer.position();
        int end = start;
        while (buffer.hasRemaining() && buffer.get() != 0) {
            end++;
        }
        return new String(buffer.array(), start, end - start, StandardCharsets.UTF_8);
    }

    /** Reads a line ended by \n (a trailing \r is dropped); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void write(OutputStream out, byte[] bytes) throws IOException {
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    private void record(String protocol, String text) {
        String message = protocol + ": " + text;
        synchronized (mMessages) {
            mMessages.add(message);
            mMessages.notifyAll();
        }
        if (mEcho) {
            System.out.println(message);
        }
    }
}
