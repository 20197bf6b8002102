package com.calritec.uyaniktvlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;


import com.calritec.support.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HLSProxyServerTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    /** The player side of the proxy: an activity that hears of errors. */
    public static class ListenerActivity extends Activity implements HLSProxyServer.ProxyListener {
        /**
         * Errors are dropped, so the tests observe failures only through HTTP statuses and proxy
         * state.
         */
        @Override
        public void onProxyError(int error) {
        }
    }

    private HLSProxyServer proxy;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        // setup() takes the activity through its lifecycle to resumed, which gives a real Context
        // for the preferences written below.
        Activity activity = Robolectric.buildActivity(ListenerActivity.class).setup().get();
        // Without server optimisation the playlist names the stream server and nothing is prefetched.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("serveroptimizationv2", false)
                .putString("lsip", "127.0.0.1:" + AppTestSupport.PORT).commit();
        // The cast is needed because activity is typed as Activity. The preferences were written
        // with commit(), which stores them before returning, so they are in place when the proxy
        // is built with the same file name "prefs".
        proxy = new HLSProxyServer((HLSProxyServer.ProxyListener) activity, 3000, 40, "prefs");
    }

    @After
    public void tearDown() {
        // Each test builds its own proxy, so stopping it here keeps one test's server from
        // outliving that test.
        proxy.stop();
    }

    /** A window of segments 1000 to 1100, six seconds each. */
    private HLSProxyServer.PlaylistResponse window(int start, int end) {
        // PlaylistResponse is an inner class, so it needs an enclosing proxy instance.
        HLSProxyServer.PlaylistResponse response = proxy.new PlaylistResponse();
        response.td = 6;
        response.start = start;
        response.end = end;
        response.stream = "haber24";
        // For 1000 to 1100 this gives 100 segments of 6 seconds, or 600 seconds.
        response.totalDuration = (end - start) * 6;
        return response;
    }

    @Test
    public void seekMapsPositionsToSegmentsWithinTheWindow() {
        proxy.initServer("https://s/playlist?x", "s", 0, "sid", window(1000, 1100), 0, 0);
        HLSProxyServer.PlaylistManager playlist = proxy.mPlaylistManager;
        // The asserted pairs 1095 with -60 and, later, 1002 with -618 differ by 93 segments and
        // 558 seconds, which is six seconds per segment as td says.
        assertEquals(1095, playlist.mPlaylistIndex);
        assertEquals(-60, proxy.getCurrentPos());
        assertTrue(proxy.isPlayingLive());

        proxy.seekToPos(-50);
        assertEquals(1097, playlist.mPlaylistIndex);
        // A seek far before the window lands on 1002, two segments inside its start, and not
        // outside the window.
        proxy.seekToPos(-100000);
        assertEquals(1002, playlist.mPlaylistIndex);
        assertEquals(-618, proxy.getCurrentPos());
        assertTrue(!proxy.isPlayingLive());
        // Seeking to the position just reported leaves the index where it is.
        proxy.seekToPos(proxy.getCurrentPos());
        assertEquals(1002, playlist.mPlaylistIndex);

        // Moving the window by 50 segments moves the index by 50 as well, so it stays two segments
        // inside the new start.
        playlist.updatePlaylist(window(1050, 1150));
        assertEquals(1052, playlist.mPlaylistIndex);
    }

    @Test
    public void generatedPlaylistListsFourSegmentsAndStaysBehindTheEnd() {
        proxy.initServer("https://s/playlist?x", "s:1", 0, "sid", window(1000, 1100), -330, 0);
        String playlist = proxy.mPlaylistManager.generatePlaylist();
        // The header lines must come first and in this order. Media sequence 1050 is the first of
        // four listed segments, so the last URL names 1053, built from the host given to
        // initServer, the stream and the sid.
        assertTrue(playlist, playlist.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1050\n"));
        assertEquals(4, playlist.split("#EXTINF:6,").length - 1);
        assertTrue(playlist.endsWith("\nhttps://s:1/dvr/haber24/1053.ts?sid=sid"));

        // A minute later ten segments have played, but the index moves at most three ahead.
        proxy.mPlaylistManager.mStartTime -= 60000;
        assertTrue(proxy.mPlaylistManager.generatePlaylist().contains("#EXT-X-MEDIA-SEQUENCE:1053\n"));
        // Near live it also stays four segments behind the end of the window.
        proxy.seekToPos(0);
        proxy.mPlaylistManager.mStartTime -= 60000;
        assertTrue(proxy.mPlaylistManager.generatePlaylist().contains("#EXT-X-MEDIA-SEQUENCE:1097\n"));
    }

    private static int status(String path) throws Exception {
        // Requests a path from the local proxy port and returns only the status code; the
        // ten-second read timeout keeps a stalled answer from hanging the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:52891" + path).openConnection();
        connection.setReadTimeout(10000);
        return connection.getResponseCode();
    }

    @Test
    public void proxyAnswers500BeforeItHasAStreamAnd404ForSegmentsItCannotServe() throws Exception {
        // Before initServer has given the proxy a stream, the playlist request is answered 500.
        assertEquals(500, status("/playlist.m3u8"));
        proxy.initServer("https://127.0.0.1:18443/playlist?stream=haber24", "127.0.0.1:" + AppTestSupport.PORT, 0, "sid", window(1000, 1100), 0, 0);
        assertEquals(404, status("/dvr/haber24/1094.ts?sid=sid"));
        assertEquals(404, status("/dvr/haber24/1099.ts?sid=sid"));
        // A listed segment lying far behind the stand-in's window: the server refuses it, and
        // the player hears so at once.
        assertEquals(404, status("/dvr/haber24/1095.ts?sid=sid"));
    }
}
