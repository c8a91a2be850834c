/*
 * Stand-in for the game host that GameLink talks to over UDP. The real game is another program and
 * is not part of this project; this one is compiled with the tests only and stays on loopback. It
 * sends wc_beacon packets to a target that defaults to 127.0.0.1:7779, listens on its own port
 * (7778 by default), pairs the phone whose hello carries its pair code, answers ping, acks each
 * roll, keeps every message it receives, and sends request_roll, set_faces, roll_denied and bye to
 * the paired phone.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameHost implements AutoCloseable {

    public static final String NAME = "GameHost";
    private static final long BEACON_MS = 1000;

    private final String pair;
    private final InetSocketAddress beaconTarget;
    private final PrintStream log;
    private final DatagramSocket socket;
    private final Thread server = new Thread(this::serve, "GameHostServe");
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile SocketAddress phone;

    /** Port 0 takes a free one; log, when not null, gets each message that arrives. */
    public GameHost(String pair, int port, InetSocketAddress beaconTarget, PrintStream log) throws IOException {
        this.pair = pair;
        this.beaconTarget = beaconTarget;
        this.log = log;
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        server.start();
        new Thread(this::beacon, "GameHostBeacon").start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Every message received so far, as its JSON text. */
    public List<String> received() {
        return received;
    }

    public void requestRoll() {
        send("{\"t\":\"request_roll\"}");
    }

    /** facesJson is a JSON array, or null for a set_faces without faces. */
    public void setFaces(int set, String facesJson) {
        send("{\"t\":\"set_faces\",\"set\":" + set + (facesJson == null ? "" : ",\"faces\":" + facesJson) + "}");
    }

    public void rollDenied(String reason) {
        send("{\"t\":\"roll_denied\",\"reason\":\"" + reason + "\"}");
    }

    public void bye() {
        send("{\"t\":\"bye\"}");
        phone = null;
    }

    /** Returns once the port is free again: the socket is released when its receive ends. */
    @Override
    public void close() throws InterruptedException {
        socket.close();
        server.join();
    }

    private void beacon() {
        String text = "{\"t\":\"wc_beacon\",\"game\":\"Wild Cards\",\"host\":\"" + NAME + "\",\"port\":"
                + port() + ",\"pair\":\"" + pair + "\"}";
        while (!socket.isClosed()) {
            sendTo(beaconTarget, text);
            try {
                Thread.sleep(BEACON_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                received.add(text);
                if (log != null) log.println("<- " + text);
                answer(text, packet.getSocketAddress());
            } catch (IOException e) {
                // The socket was closed: the loop ends.
            }
        }
    }

    private void answer(String text, SocketAddress from) {
        String type = field(text, "t");
        if (type.equals("hello")) {
            if (pair.equals(field(text, "pair"))) {
                phone = from;
                sendTo(from, "{\"t\":\"welcome\"}");
            } else {
                sendTo(from, "{\"t\":\"denied\",\"reason\":\"pair\"}");
            }
        } else if (type.equals("bye")) {
            if (from.equals(phone)) phone = null;
        } else if (!from.equals(phone)) {
            // A phone this host has not paired with, such as one paired before a restart, is asked
            // for a new hello.
            sendTo(from, "{\"t\":\"denied\",\"reason\":\"hello\"}");
        } else if (type.equals("ping")) {
            sendTo(from, "{\"t\":\"pong\"}");
        } else if (type.equals("roll")) {
            sendTo(from, "{\"t\":\"ack\",\"seq\":" + field(text, "seq") + "}");
        }
    }

    private void send(String text) {
        SocketAddress to = phone;
        if (to != null) sendTo(to, text);
    }

    private void sendTo(SocketAddress to, String text) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // A closed socket sends nothing.
        }
    }

    /** The text of a top-level string or number field, or "" when there is none. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /**
     * Arguments: the pair code, then optionally the port to listen on and the beacon target's host
     * and port. Commands on standard input: request_roll, set_faces SET [JSON array],
     * roll_denied REASON, bye, quit.
     */
    public static void main(String[] args) throws Exception {
        String pair = args.length > 0 ? args[0] : "";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7778;
        InetSocketAddress target = new InetSocketAddress(args.length > 2 ? args[2] : "127.0.0.1",
                args.length > 3 ? Integer.parseInt(args[3]) : 7779);
        try (GameHost host = new GameHost(pair, port, target, System.out)) {
            System.out.println("Game host on port " + host.port() + ", pair code " + pair);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                String[] words = line.trim().split("\\s+", 3);
                // An unknown command or a missing argument prints the commands.
                try {
                    switch (words[0]) {
                        case "request_roll":
                            host.requestRoll();
                            break;
                        case "set_faces":
                            host.setFaces(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
                            break;
                        case "roll_denied":
                            host.rollDenied(line.trim().substring("roll_denied".length()).trim());
                            break;
                        case "bye":
                            host.bye();
                            break;
                        default:
                            throw new IllegalArgumentException(line);
                    }
                } catch (RuntimeException e) {
                    System.out.println("commands: request_roll | set_faces SET [JSON array] | roll_denied REASON | bye | quit");
                }
            }
        }
    }
}
