/*
 * The game link that MainActivity registers as SmartDiceNativeGame, against the stand-in game host
 * in stubs/ on loopback.
 */
package com.drabenia.smartdice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class GameLinkTest {

    /**
     * Every host made by host() sends its beacons to this loopback address, and the discovery
     * tests expect GameLink to find them there.
     */
    private static final InetSocketAddress BEACONS = new InetSocketAddress("127.0.0.1", 7779);
    /**
     * The same six face labels are passed to each connect.
     */
    private static final String FACES = "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]";

    private final Page page = new Page();
    private final GameLink game = (GameLink) page.bridge("SmartDiceNativeGame");
    /**
     * Every host is kept so that destroy closes it and frees its port, even when a test fails.
     */
    private final List<AutoCloseable> hosts = new ArrayList<>();

    @After
    public void destroy() throws Exception {
        // Some tests destroy the activity themselves, so it is destroyed here only when it is
        // still alive.
        if (!page.activity.isDestroyed()) page.controller.destroy();
        for (AutoCloseable host : hosts) host.close();
    }

    @Test
    public void discoveryListsBeaconsUntilStopped() throws Exception {
        GameHost host = host(0);
        game.startDiscovery();
        page.await("type", "discovery", "state", "searching");
        // The first game event carries the host name and port from the beacon's fields.
        JSONObject found = page.await("type", "game").getJSONObject("game");
        assertEquals(GameHost.NAME, found.getString("host"));
        assertEquals(host.port(), found.getInt("port"));
        // The beacon comes from a socket bound to loopback, so the address found is 127.0.0.1.
        assertEquals("127.0.0.1", new JSONArray(game.foundGames()).getJSONObject(0).getString("ip"));
        // A stopped discovery closes its socket, so the next start searches again.
        game.stopDiscovery();
        game.startDiscovery();
        // Two searching events show that the second start was not skipped.
        page.until(() -> page.events("type", "discovery", "state", "searching").size() == 2);
    }

    @Test
    public void pairingWithTheRightCodeConnectsAndDisconnectSaysBye() throws Exception {
        GameHost host = host(0);
        game.startDiscovery();
        page.await("type", "game");
        // The code is given padded and in lower case, and status reports AB12. The host compares
        // the code exactly, so only a trimmed, upper-cased code connects.
        game.connect("127.0.0.1", host.port(), " ab12 ", "D6", FACES);
        page.await("type", "state", "state", "connected", "game", GameHost.NAME);
        JSONObject status = new JSONObject(game.status());
        assertEquals("connected", status.getString("state"));
        assertEquals("127.0.0.1", status.getString("host"));
        assertEquals("AB12", status.getString("pair"));
        assertEquals("D6", status.getString("dice"));
        game.disconnect();
        page.await("type", "state", "state", "idle");
        // The host keeps every datagram it receives, so the bye the link sends on disconnect turns
        // up in received().
        page.until(() -> host.received().contains("{\"t\":\"bye\"}"));
    }

    @Test
    public void deniedTellsAWrongCodeFromARestartedGame() throws Exception {
        GameHost host = host(0);
        // ZZ99 is not the host's AB12, so the host answers denied with reason pair, which the page
        // sees as a wrong code.
        game.connect("127.0.0.1", host.port(), "ZZ99", "D6", FACES);
        page.await("type", "state", "state", "denied", "detail", "Wrong pair code");
        // Pairing properly first gives the link a paired state for the restart to break.
        connect(host);
        // The restarted game does not know the phone and answers its ping with denied "hello"; the
        // next heartbeat's hello pairs again.
        int port = host.port();
        host.close();
        // close() returns only once the old socket is released, so the new host can bind the same
        // port. The new host starts with no phone paired.
        host(port);
        page.await("type", "state", "state", "denied", "detail", "Game restarted - pairing again");
        // Two connected events: the first pairing and the one after the restart.
        page.until(() -> page.events("type", "state", "state", "connected").size() == 2);
    }

    @Test
    public void rollsAreResentUntilAckedOrFailed() throws Exception {
        // With a wrong pair code the host keeps the rolls but acks none of them.
        GameHost host = host(0);
        // With a wrong code the host records each roll in received() but acks none, because it
        // acks only rolls from its paired phone.
        game.connect("127.0.0.1", host.port(), "ZZ99", "D6", FACES);
        game.sendRoll(5, "5");
        page.await("type", "roll_failed", "seq", "1");
        // Four copies of seq 1 reached the host before the roll was reported as failed.
        assertEquals(4, rolls(host));
        connect(host);
        game.sendRoll(4, "4");
        // The exact text shows the roll's seq, the face, the label and the dice name given at
        // connect.
        page.until(() -> host.received().contains("{\"t\":\"roll\",\"seq\":2,\"face\":4,\"label\":\"4\",\"dice\":\"D6\"}"));
        // The pause gives time for a roll_failed or a resend of seq 2 to appear if the ack were
        // ignored.
        Thread.sleep(2000);
        assertTrue(page.events("type", "roll_failed", "seq", "2").isEmpty());
        // Five rolls in all: four of seq 1 and one of seq 2, so the ack stopped any resend.
        assertEquals(5, rolls(host));
    }

    @Test
    public void facesAndTheirAcksReachTheGame() throws Exception {
        GameHost host = host(0);
        connect(host);
        game.updateFaces("[\"A\",\"B\"]");
        game.sendFacesAck(2, true, "");
        // The false ack is expected as faces_error with the message "dice error".
        game.sendFacesAck(3, false, "");
        page.until(() -> host.received().containsAll(List.of("{\"t\":\"faces\",\"faces\":[\"A\",\"B\"]}",
                "{\"t\":\"faces_ok\",\"set\":2}", "{\"t\":\"faces_error\",\"set\":3,\"msg\":\"dice error\"}")));
    }

    @Test
    public void gameRequestsReachThePage() throws Exception {
        GameHost host = host(0);
        connect(host);
        // The host's send goes only to a paired phone, so this works only after connect has
        // finished.
        host.requestRoll();
        page.await("type", "request_roll");
        host.setFaces(2, "[\"A\",\"B\"]");
        assertEquals("[\"A\",\"B\"]", page.await("type", "set_faces", "set", "2").getJSONArray("faces").toString());
        host.rollDenied("Not your turn");
        page.await("type", "roll_denied", "reason", "Not your turn");
    }

    @Test
    public void aLinkIsLostOnByeOrSilence() throws Exception {
        GameHost host = host(0);
        connect(host);
        // bye also clears the host's phone. The link reports lost and connects again, which is the
        // second connected event.
        host.bye();
        page.await("type", "state", "state", "lost", "detail", "The game closed the link");
        page.until(() -> page.events("type", "state", "state", "connected").size() == 2);
        // With the host gone, nothing answers the link, which then reports that the game is not
        // responding.
        host.close();
        page.await("type", "state", "state", "lost", "detail", "Game not responding");
    }

    @Test
    public void destroyingTheActivitySaysByeToTheGame() throws Exception {
        GameHost host = host(0);
        connect(host);
        page.controller.destroy();
        page.until(() -> host.received().contains("{\"t\":\"bye\"}"));
    }

    @Test
    public void destroyingTheActivityWhileAConnectWaitsClosesThatLinkWithBye() throws Exception {
        GameHost host = host(0);
        // A task that holds the worker keeps the connect queued while the activity is destroyed.
        CountDownLatch hold = new CountDownLatch(1);
        // The private worker field is reached by reflection. It is cast to a
        // ScheduledExecutorService, and the task below holds it.
        Field worker = GameLink.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ScheduledExecutorService) worker.get(game)).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        game.connect("127.0.0.1", host.port(), "AB12", "D6", FACES);
        // Destroying the activity while the connect is still queued behind the held task.
        page.controller.destroy();
        hold.countDown();
        // A bye is expected even though the queued connect runs after the activity was destroyed.
        page.until(() -> host.received().contains("{\"t\":\"bye\"}"));
    }

    private GameHost host(int port) throws Exception {
        // Each host uses the pair code AB12, sends beacons to BEACONS and has no log.
        GameHost host = new GameHost("AB12", port, BEACONS, null);
        hosts.add(host);
        return host;
    }

    private static long rolls(GameHost host) {
        // Every copy is counted by its prefix, so resends add to the total.
        return host.received().stream().filter(m -> m.startsWith("{\"t\":\"roll\"")).count();
    }

    private void connect(GameHost host) {
        game.connect("127.0.0.1", host.port(), "AB12", "D6", FACES);
        // The test waits on status rather than on events, so the link is connected before the
        // caller goes on.
        page.until(() -> game.status().contains("\"state\":\"connected\""));
    }
}
