/*
 * Serves ApiImpl through ReMessenger and calls it back through client proxies. It checks that
 * arguments, results and thrown exceptions cross intact, whether the client reaches the server
 * directly or only through Binder.transact. Servers are RePlugin global binders under
 * wrapServerName. The @After method unregisters the test and remote names so later tests start
 * without them.
 */
package com.qihoo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qihoo.browser.share.TestHost;
import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo360.replugin.RePlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sharex.MessengerHolder;

/**
 * The messenger: a server and its clients in one process, as RePlugin's host and plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReMessengerTest {

    /**
     * Fields are package-private with no accessors, so whatever carries a Point between client and
     * server must handle plain int, String and List<Integer> fields.
     */
    public static class Point {
        int x;
        int y;
        String label;
        List<Integer> path;
    }

    public interface Api {
        String greet(String name);

        long add(int a, long b);

        List<String> split(String text);

        Point move(Point p, int dx);

        void fail(String message);
    }

    static class ApiImpl implements Api {
        public String greet(String name) {
            return "hello " + name;
        }

        public long add(int a, long b) {
            return a + b;
        }

        public List<String> split(String text) {
            return Arrays.asList(text.split(","));
        }

        /**
         * checkAnswers expects the caller's p to keep x == 1 after this call, so the served call
         * must not change the caller's own object.
         */
        public Point move(Point p, int dx) {
            p.x += dx;
            p.label = p.label + "!";
            p.path.add(p.x);
            return p;
        }

        public void fail(String message) {
            throw new IllegalArgumentException(message);
        }
    }

    @After
    public void unregister() {
        RePlugin.unregisterGlobalBinder(ReMessenger.wrapServerName("test"));
        RePlugin.unregisterGlobalBinder(ReMessenger.wrapServerName("remote"));
    }

    private static void checkAnswers(Api api) {
        assertEquals("hello 世界", api.greet("世界"));
        // 5000000000 does not fit in an int, so this checks that the long argument and result keep
        // every bit: 2 + 5000000000 = 5000000002.
        assertEquals(5000000002L, api.add(2, 5000000000L));
        assertEquals(Arrays.asList("a", "b", "c"), api.split("a,b,c"));
        Point p = new Point();
        p.x = 1;
        p.y = 2;
        p.label = "p";
        p.path = new ArrayList<>(Arrays.asList(1));
        Point moved = api.move(p, 3);
        assertEquals(4, moved.x);
        assertEquals(2, moved.y);
        assertEquals("p!", moved.label);
        assertEquals(Arrays.asList(1, 4), moved.path);
        assertEquals(1, p.x);
        // The server's IllegalArgumentException must reach the caller with its own type and
        // message.
        try {
            api.fail("bad input");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("bad input", e.getMessage());
        }
    }

    @Test
    public void hostClientGetsServedResults() {
        // The server takes the host plug-in's wrapped name, the one MessengerHolder's client is
        // expected to reach; @After does not unregister this name, hence the finally.
        new ReMessenger().asServer(ReMessenger.wrapServerName(ReMessenger.getHostPluginName())).serve(new ApiImpl());
        try {
            checkAnswers(MessengerHolder.InstanceHolder.getInstance().client.of(Api.class));
        } finally {
            RePlugin.unregisterGlobalBinder(ReMessenger.wrapServerName(ReMessenger.getHostPluginName()));
        }
    }

    @Test
    public void nonLocalBinderGivesSameAnswers() {
        new ReMessenger().asServer(ReMessenger.wrapServerName("test")).serve(new ApiImpl());
        // TestHost.remote hides the served binder's local interface, so a client of remote must
        // parcel each call and go through transact.
        RePlugin.registerGlobalBinder(ReMessenger.wrapServerName("remote"),
                TestHost.remote(RePlugin.getGlobalBinder(ReMessenger.wrapServerName("test"))));
        checkAnswers(new ReMessenger().asClient("remote").of(Api.class));
    }

    @Test
    public void unknownNamesFailPlainly() {
        new ReMessenger().asServer(ReMessenger.wrapServerName("test")).serve(new ApiImpl());
        // A server exists under test, but no.such.Service names nothing it serves; the error must
        // name that service.
        Client client = new ReMessenger().asClient("test");
        try {
            client.of("no.such.Service", Api.class).greet("x");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no.such.Service"));
        }
        try {
            // No server is registered under absent; the error must name the interface that was
            // asked for.
            new ReMessenger().asClient("absent").of(Api.class).greet("x");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Api.class.getName()));
        }
    }
}
