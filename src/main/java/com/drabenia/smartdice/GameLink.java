/*
 * Links the page in a WebView to a game host on the local network over UDP. A discovery socket
 * listens for broadcast beacons and records each host by the sender's IP. A second socket carries
 * hello, roll, faces and ping messages to the chosen host. Mutating work runs on one scheduled
 * worker thread, which also drives the heartbeat and roll retransmits, while two receive threads
 * block on their sockets. Every outcome reaches the page as a JSON event passed to
 * window.SmartDiceGame.onEvent on the UI thread, and connect falls back to the IP as the game name
 * when no beacon for that host has been seen.
 */
package com.drabenia.smartdice;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameLink {

    private static final String TAG = "SmartDiceGame";
    private static final int BEACON_PORT = 7779;
    /**
     * Heartbeat runs every 2 s, and a connected link is declared lost after 6 s without any
     * packet, which is about three missed pings.
     */
    private static final long PING_MS = 2000;
    private static final long LOST_MS = 6000;
    /**
     * A roll is sent at 0, 400, 800 and 1200 ms, and the call at 1600 ms finds 4 sends and reports
     * roll_failed.
     */
    private static final long RESEND_MS = 400;
    private static final int MAX_SENDS = 4;

    private final Activity activity;
    private final WebView webView;
    /**
     * One thread means tasks that touch beaconSocket, gameSocket and rollSeq never overlap, so
     * those fields need no locks as long as they are only used inside worker tasks.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by the beacon sender's IP, so repeated beacons from one host overwrite a single entry.
     */
    private final Map<String, JSONObject> foundGames = new ConcurrentHashMap<>();
    /**
     * Pending rolls map sequence number to the exact JSON text to resend, and pendingSends counts
     * sends per sequence. Both are concurrent because gameLoop removes entries from its own thread
     * on ack.
     */
    private final Map<Integer, String> pendingRolls = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> pendingSends = new ConcurrentHashMap<>();

    private DatagramSocket beaconSocket;
    private Thread beaconThread;
    private WifiManager.MulticastLock multicastLock;
    private DatagramSocket gameSocket;
    private Thread gameThread;
    private volatile InetSocketAddress gameAddress;
    private volatile String gameName = "";
    private volatile String pairCode = "";
    private volatile String diceName = "SmartDice";
    private volatile String facesJson = "[]";
    private volatile String state = "idle"; // idle | connecting | connected | denied | lost | error
    /**
     * Wall-clock time of the last parsed packet from the game, written by gameLoop and reset when
     * the state becomes connected.
     */
    private volatile long lastHeard = 0;
    /**
     * Only changed inside worker tasks. It starts at 0, so the first roll is seq 1, and it is not
     * reset on reconnect.
     */
    private int rollSeq = 0;

    public GameLink(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // The heartbeat is scheduled for the object's whole life and returns at once while no game
        // socket exists.
        worker.scheduleWithFixedDelay(this::heartbeat, PING_MS, PING_MS, TimeUnit.MILLISECONDS);
    }

    @JavascriptInterface
    public void startDiscovery() {
        worker.execute(() -> {
            // An open beacon socket makes repeated calls do nothing.
            if (beaconSocket != null) return;
            DatagramSocket socket = null;
            try {
                WifiManager wm = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    multicastLock = wm.createMulticastLock("SmartDiceGameDiscovery");
                    // Not reference counted, so the single release in stopDiscovery frees the lock
                    // however often it was acquired.
                    multicastLock.setReferenceCounted(false);
                    multicastLock.acquire();
                }
                // Created unbound so reuse-address can be set before the bind on the beacon port.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(new InetSocketAddress(BEACON_PORT));
                beaconSocket = socket;
                beaconThread = new Thread(this::beaconLoop, "SmartDiceBeacon");
                beaconThread.start();
                push(event("discovery").put("state", "searching"));
            } catch (Exception e) {
                Log.w(TAG, "discovery failed", e);
                // A failed bind leaves no beacon socket, so its socket and the lock are freed here.
                if (socket != null) socket.close();
                if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
                // getMessage may be null, and String.valueOf turns that into the text "null"
                // rather than failing.
                push(safeEvent("discovery", "state", "error", "detail", String.valueOf(e.getMessage())));
            }
        });
    }

    @JavascriptInterface
    public void stopDiscovery() {
        worker.execute(() -> {
            // Closing the socket makes the blocking receive in beaconLoop throw, and the loop then
            // exits because the socket is closed. Entries in foundGames are kept.
            if (beaconSocket != null) beaconSocket.close();
            beaconSocket = null;
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        });
    }

    @JavascriptInterface
    public String foundGames() {
        JSONArray games = new JSONArray();
        for (JSONObject g : foundGames.values()) {
            games.put(g);
        }
        return games.toString();
    }

    private void beaconLoop() {
        // The buffer is reused for every packet. Datagrams longer than 2048 bytes are truncated,
        // and text that does not parse is dropped by the catch.
        byte[] buffer = new byte[2048];
        // A local copy keeps the loop on this socket even after stopDiscovery nulls the field.
        DatagramSocket socket = beaconSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject b = new JSONObject(new String(packet.getData(), 0,
                        packet.getLength(), StandardCharsets.UTF_8));
                if (!"wc_beacon".equals(b.optString("t"))) continue;
                String ip = packet.getAddress().getHostAddress();
                JSONObject game = new JSONObject();
                game.put("game", b.optString("game", "Wild Cards"));
                game.put("host", b.optString("host", ip));
                game.put("ip", ip);
                game.put("port", b.optInt("port", 7778));
                game.put("pair", b.optString("pair", ""));
                game.put("seen", System.currentTimeMillis());
                // Only the first sighting of an IP pushes a game event, and later beacons just
                // refresh the stored entry and its seen time.
                boolean fresh = !foundGames.containsKey(ip);
                foundGames.put(ip, game);
                if (fresh) push(event("game").put("game", game));
            } catch (Exception e) {
                // Any error on an open socket is ignored and the loop keeps receiving.
                if (socket == null || socket.isClosed()) break;
            }
        }
    }

    @JavascriptInterface
    public void connect(String ip, int port, String pair, String dieName, String facesJson) {
        worker.execute(() -> {
            try {
                // The previous link is dropped silently, with no bye and no idle event, and its
                // pending rolls are discarded.
                closeGameSocket(false);
                // A port of zero or less falls back to 7778. Name resolution runs here on the
                // worker thread.
                gameAddress = new InetSocketAddress(InetAddress.getByName(ip), port > 0 ? port : 7778);
                // The pair code is normalised, so " ab12 " becomes "AB12" whatever the device's
                // language.
                pairCode = pair == null ? "" : pair.trim().toUpperCase(Locale.ROOT);
                diceName = dieName == null || dieName.isEmpty() ? "SmartDice" : dieName;
                this.facesJson = facesJson == null || facesJson.isEmpty() ? "[]" : facesJson;
                // Looked up by the resolved address so it matches the IP keys stored by
                // beaconLoop.
                JSONObject found = foundGames.get(gameAddress.getAddress().getHostAddress());
                gameName = found != null ? found.optString("host", ip) : ip;
                // Bound to an ephemeral local port, and the host's replies come back to it.
                gameSocket = new DatagramSocket();
                gameThread = new Thread(this::gameLoop, "SmartDiceGameLink");
                gameThread.start();
                // The receive thread is already running before hello goes out, so welcome or
                // denied is read as soon as it arrives.
                setState("connecting", null);
                sendHello();
            } catch (Exception e) {
                Log.w(TAG, "connect failed", e);
                setState("error", String.valueOf(e.getMessage()));
            }
        });
    }

    @JavascriptInterface
    public void disconnect() {
        worker.execute(() -> closeGameSocket(true));
    }

    @JavascriptInterface
    public String status() {
        try {
            JSONObject s = new JSONObject();
            s.put("state", state);
            s.put("game", gameName);
            s.put("host", gameAddress == null ? "" : gameAddress.getAddress().getHostAddress());
            s.put("pair", pairCode);
            s.put("dice", diceName);
            return s.toString();
        } catch (Exception e) {
            return "{\"state\":\"" + state + "\"}";
        }
    }

    @JavascriptInterface
    public void sendRoll(int face, String tag) {
        worker.execute(() -> {
            // With no link the roll is dropped and no event is pushed.
            if (gameSocket == null) return;
            try {
                // The increment is not atomic, so it relies on running only on the worker thread.
                int seq = ++rollSeq;
                JSONObject msg = new JSONObject();
                msg.put("t", "roll");
                msg.put("seq", seq);
                msg.put("face", face);
                msg.put("label", tag == null ? "" : tag);
                msg.put("dice", diceName);
                pendingRolls.put(seq, msg.toString());
                pendingSends.put(seq, 0);
                // The first send happens now, and resendRoll schedules each retry itself.
                resendRoll(seq);
            } catch (Exception e) {
                Log.w(TAG, "roll failed", e);
            }
        });
    }

    @JavascriptInterface
    public void updateFaces(String faces) {
        // Stored before the task runs, so the hello sent on each heartbeat while unconnected also
        // carries the new faces. Text that is not a JSON array makes the parse throw, and then
        // nothing is sent.
        facesJson = faces == null || faces.isEmpty() ? "[]" : faces;
        worker.execute(() -> {
            try {
                JSONObject msg = new JSONObject();
                msg.put("t", "faces");
                msg.put("faces", new JSONArray(facesJson));
                send(msg.toString());
            } catch (Exception ignored) {
            }
        });
    }

    @JavascriptInterface
    public void sendFacesAck(int slot, boolean ok, String message) {
        worker.execute(() -> {
            try {
                JSONObject msg = new JSONObject();
                msg.put("t", ok ? "faces_ok" : "faces_error");
                msg.put("set", slot);
                // An empty or null message becomes "dice error". The set number is passed back to
                // the game as given by the page.
                if (!ok) msg.put("msg", message == null || message.isEmpty() ? "dice error" : message);
                send(msg.toString());
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Each call either gives up or sends once and schedules the next call. An ack or
     * closeGameSocket removes the entry, so the next scheduled call stops at the null check.
     */
    private void resendRoll(int seq) {
        String json = pendingRolls.get(seq);
        if (json == null) return;
        int tries = pendingSends.getOrDefault(seq, 0);
        if (tries >= MAX_SENDS) {
            pendingRolls.remove(seq);
            pendingSends.remove(seq);
            push(safeEvent("roll_failed", "seq", String.valueOf(seq), "detail", "Game did not confirm the roll"));
            return;
        }
        pendingSends.put(seq, tries + 1);
        send(json);
        worker.schedule(() -> resendRoll(seq), RESEND_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Sent on connect and on every heartbeat while not connected, so an unanswered, denied or lost
     * link keeps trying to pair again.
     */
    private void sendHello() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("t", "hello");
            hello.put("via", "phone");
            hello.put("pair", pairCode);
            hello.put("dice", diceName);
            hello.put("faces", new JSONArray(facesJson));
            send(hello.toString());
        } catch (Exception e) {
            Log.w(TAG, "hello failed", e);
        }
    }

    private void gameLoop() {
        byte[] buffer = new byte[2048];
        // The local copy ties this thread to one socket. When a reconnect closes that socket, this
        // thread exits while the new thread serves the new socket.
        DatagramSocket socket = gameSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject m = new JSONObject(new String(packet.getData(), 0,
                        packet.getLength(), StandardCharsets.UTF_8));
                // Any parsed JSON counts as a sign of life, including unknown message types.
                lastHeard = System.currentTimeMillis();
                switch (m.optString("t")) {
                    case "welcome":
                        // Repeated welcomes do not push duplicate state events.
                        if (!"connected".equals(state)) setState("connected", null);
                        break;
                    case "denied":
                        // Only the reason "hello" gets the restart text, and any other reason is
                        // shown as a wrong pair code.
                        setState("denied", "hello".equals(m.optString("reason"))
                                ? "Game restarted - pairing again" : "Wrong pair code");
                        break;
                    case "ack":
                        // optInt gives 0 when seq is missing, and since sequences start at 1, no
                        // pending roll matches.
                        pendingRolls.remove(m.optInt("seq"));
                        pendingSends.remove(m.optInt("seq"));
                        break;
                    case "roll_denied": {
                        JSONObject e = event("roll_denied");
                        e.put("reason", m.optString("reason", ""));
                        push(e);
                        break;
                    }
                    case "request_roll":
                        push(event("request_roll"));
                        break;
                    case "set_faces": {
                        JSONObject e = event("set_faces");
                        e.put("set", m.optInt("set", 0));
                        // optJSONArray gives null when faces is missing, and putting null removes
                        // the key, so the event then has no faces field.
                        e.put("faces", m.optJSONArray("faces"));
                        push(e);
                        break;
                    }
                    case "bye":
                        // The lost state makes the heartbeat resend hello, so the link can pair
                        // again if the host comes back.
                        setState("lost", "The game closed the link");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                if (socket == null || socket.isClosed()) break;
            }
        }
    }

    /**
     * The ping goes out in every state except idle. For example, with lastHeard at 10 000 and now
     * at 16 500, a connected link turns lost, and the same tick sends hello because the state is
     * no longer connected.
     */
    private void heartbeat() {
        if (gameSocket == null) return;
        send("{\"t\":\"ping\"}");
        boolean silent = System.currentTimeMillis() - lastHeard > LOST_MS;
        if ("connected".equals(state) && silent) {
            setState("lost", "Game not responding");
        }
        if (!"connected".equals(state)) sendHello();
    }

    private void send(String text) {
        // Both fields are read once, so a close on another thread cannot null them between the
        // check and the send. A send on a closed socket throws and is only logged.
        DatagramSocket socket = gameSocket;
        InetSocketAddress address = gameAddress;
        if (socket == null || address == null) return;
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, address));
        } catch (Exception e) {
            Log.w(TAG, "send failed", e);
        }
    }

    /**
     * With sayBye true, a bye goes out before the close and the state becomes idle. With
     * false, as used by connect, the state is left for the caller to set. gameAddress and gameName
     * stay set, so status still reports the last host.
     */
    private void closeGameSocket(boolean sayBye) {
        if (gameSocket != null) {
            if (sayBye) send("{\"t\":\"bye\"}");
            gameSocket.close();
        }
        gameSocket = null;
        pendingRolls.clear();
        pendingSends.clear();
        if (sayBye) setState("idle", null);
    }

    public void shutdown() {
        // Queued like the other socket work, so the bye leaves the UI thread and a connect still
        // queued is closed too.
        disconnect();
        stopDiscovery();
        // Shutdown still runs tasks already queued, including the closes from disconnect and
        // stopDiscovery, but cancels the periodic heartbeat.
        worker.shutdown();
    }

    private void setState(String next, String detail) {
        state = next;
        // Resetting lastHeard stops the next heartbeat from comparing against an old time and
        // calling a fresh link lost.
        if ("connected".equals(next)) lastHeard = System.currentTimeMillis();
        try {
            JSONObject e = event("state").put("state", next).put("game", gameName);
            if (detail != null) e.put("detail", detail);
            push(e);
        } catch (Exception ignored) {
        }
    }

    /**
     * put declares a checked JSONException, so an empty object is returned if it is ever thrown.
     */
    private static JSONObject event(String type) {
        try {
            return new JSONObject().put("type", type);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject safeEvent(String type, String key1, String value1, String key2, String value2) {
        try {
            return event(type).put(key1, value1).put(key2, value2);
        } catch (Exception e) {
            return event(type);
        }
    }

    private void push(JSONObject event) {
        // The event is quoted as a JavaScript string literal, so the page receives JSON text. The
        // guard avoids a script error before the page defines its handler.
        String js = "window.SmartDiceGame && window.SmartDiceGame.onEvent("
                + JSONObject.quote(event.toString()) + ");";
        // WebView calls must run on the UI thread, while events come from the worker and receive
        // threads.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }
}
