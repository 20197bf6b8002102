package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HLSProxyServer extends NanoHTTPD {
    /**
     * The port must match the one passed to super in the constructor.
     */
    final public static String DEFAULT_PROXY_URL = "http://127.0.0.1:" + Integer.toString(52891) + "/playlist.m3u8";

    boolean mPaused;

    String mPlaylistURL;
    String mStreamingServer;
    int mSI;
    int mQuality;
    int mMaxAppCache;
    public int mPreferredServerIndex;  // -1 means no preferred server.
    PlaylistManager mPlaylistManager;
    DownloadManager mDownloadManager;
    int mMinSpeedLimit;
    RequestServerChangeReport mRSCReport;
    public String mSID;
    ProxyListener mProxyListener;
    String mSharedFile;
    Thread mAutoUpdateThread;
    boolean mServerOptimisation;
    public boolean mPlayerStopped;
    int mServeErrorCount;

    /**
     * Used for playlist refreshes and server-change requests. callTimeout caps each whole call at
     * 10 seconds.
     */
    final public OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .callTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Used for segment downloads. The 30 seconds must stay below the 33-second wait in
     * getVideoFile.
     */
    final public OkHttpClient mHttpDownloadClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    public interface ProxyListener {
        void onProxyError(int error);
    }

    class RequestServerChangeReportItem {
        String channel;
        int si;
        int newSI;
        long time;
        int speed;
        String quality;
        boolean gotResponse;

        public RequestServerChangeReportItem(int speed) {
            // Without a known stream every field keeps its default value.
            if (mPlaylistManager != null && mPlaylistManager.mPlaylistResponse != null && mPlaylistManager.mPlaylistResponse.stream != null) {
                channel = mPlaylistManager.mPlaylistResponse.stream;
                // The stream name needs at least 3 characters or charAt throws. Example: "abc_hd"
                // becomes "abc".
                if (channel.charAt(channel.length() - 3) == '_')     // Strip a two-character suffix such as "_xx".
                    channel = channel.substring(0, channel.length() - 3);
                si = mSI;
                newSI = -1;
                time = UtilsManager.currentTime();
                this.speed = speed;
                // A quality of 2 or more is "premium", 1 is "high", and 0 or below is "normal".
                quality = mQuality > 1 ? "premium" : (mQuality > 0 ? "high" : "normal");
                gotResponse = false;
            }
        }
    }

    class RequestServerChangeReport {
        String uid;  //uniquedeviceid
        int subscriber;
        RequestServerChangeReportItem request;
        List<RequestServerChangeReportItem> previousReqList;
        long reportAfterTime;  //When to start reporting again. currentTime + sleep time returned by server.
        String version;
        String appType;
        String sid;

        public RequestServerChangeReport() {
            Activity activity = (Activity) mProxyListener;
            SharedPreferences sp = activity.getSharedPreferences(mSharedFile, Context.MODE_PRIVATE);
            uid = sp.getString("uniquedeviceid", "");
            subscriber = sp.getBoolean("subscriber", false) ? 1 : 0;
            request = null;
            previousReqList = new ArrayList<RequestServerChangeReportItem>();
            reportAfterTime = 0;
            version = sp.getString("appversion", "");
            appType = sp.getString("apptype", "");
            sid = null;
        }

        public void addReport(RequestServerChangeReportItem r) {
            // Newest first. Past 10 entries the oldest at the end is dropped, so the list never
            // holds more than 10.
            previousReqList.add(0, r);
            request = null;
            //Keep last 10 requests
            int size = previousReqList.size();
            if (size > 10)
                previousReqList.remove(size - 1);  //Remove last item.
        }

        public void cleanup() {
            previousReqList.clear();
        }
    }

    /**
     * Filled by Gson from the playlist JSON, so field names must match its keys. td is used as the
     * target and segment duration and multiplied by 1000 for milliseconds; it must be non-zero.
     */
    public class PlaylistResponse {
        int time;
        int td;
        int start;
        int end;
        String stream;
        int totalDuration;
    }

    public boolean isPlayingLive() {
        int time = getCurrentPos();
        Log.d("ProxyServer", "isPlayingLive currentPos: " + time);
        // With the -30 offset of currentPos and td 6, up to 9 segments behind end (-84) counts as
        // live. 10 behind gives -90 and is not live. With no playlist getCurrentPos returns 0,
        // which counts as live.
        if (time > -90)
            return true;
        return false;
    }

    /**
     * The listener must be an Activity; it is cast to one for preferences and system services.
     * mProxyListener and mSharedFile are set before RequestServerChangeReport, whose constructor
     * reads them.
     */
    public HLSProxyServer(ProxyListener listener, int minSpeedLimit, int maxAppCache, String sharedFile) throws IOException {
        super(52891);
        mPlayerStopped = false;
        mPlaylistURL = null;
        mStreamingServer = null;
        mPreferredServerIndex = -1;
        mPaused = false;
        mAutoUpdateThread = null;
        mServeErrorCount = 0;
        mProxyListener = listener;
        mSharedFile = sharedFile;
        SharedPreferences sp = ((Activity) mProxyListener).getSharedPreferences(mSharedFile, Context.MODE_PRIVATE);
        mServerOptimisation = sp.getBoolean("serveroptimizationv2", true);
        mRSCReport = new RequestServerChangeReport();
        mMinSpeedLimit = minSpeedLimit;
        mMaxAppCache = maxAppCache;
        // start() comes last because serve can run as soon as the server is listening. Until
        // initServer runs, serve answers 500 since mPlaylistManager is null.
        start();
    }

    //--- Playlist Manager ---
    public class PlaylistManager {
        PlaylistResponse mPlaylistResponse;
        long mPlaylistUpdateTime;
        int mPlaylistIndex;
        int mStartIndex;
        long mStartTime;

        public PlaylistManager(PlaylistResponse response, int startPos) {
            mPlaylistUpdateTime = 0;
            mPlaylistIndex = -1;
            mStartIndex = -1;
            mStartTime = 0;
            mPlaylistResponse = response;
            mPlaylistUpdateTime = UtilsManager.currentTimeMillis();

            seek(startPos);
        }

        public void updatePlaylist(PlaylistResponse response) {
            mPlaylistUpdateTime = UtilsManager.currentTimeMillis();
            mPlaylistResponse = response;

            //Check to see if the current entry has fallen behind the playlist start. It can happen when it's buffering for a long time and then resumes.
            if (mPlaylistIndex < mPlaylistResponse.start + 2)
                mPlaylistIndex = mPlaylistResponse.start + 2;
        }

        public int currentPos() {
            // Example with td 6, end 100 and mPlaylistIndex 96: -6*4 - 30 = -54. seek adds the 30
            // back, so seek(currentPos()) returns to the same index: -54+30 = -24, -24/6 = -4,
            // giving 96.
            int result = mPlaylistResponse.td * -1 * (mPlaylistResponse.end - mPlaylistIndex) - 30;
            Log.d("ProxyServer", "currentPos: " + result);
            return result;
        }

        public String getUriForKey(int index) {
            String u = "/dvr/" + mPlaylistResponse.stream + "/" + Integer.toString(index) + ".ts?sid=" + mSID;
            // Without server optimisation the entries are absolute URLs on mStreamingServer, so
            // the player loads segments from there directly. A server change then takes effect
            // with the next playlist.
            if (mServerOptimisation == false)
                u = "https://" + mStreamingServer + u;
            return u;
        }

        public void seek(int position) {
            Log.d("ProxyServer", "Seeking playlist to position: " + position + " Current mPlaylistIndex: " + mPlaylistIndex + " mPlaylistResponse.end: " + mPlaylistResponse.end);

            // Non-negative positions are treated as live. Negative positions get back the 30 that
            // currentPos subtracted.
            if (position >= 0) {
                Log.w("PlaylistManager", "Seek playlist position is invalid: " + position + ". Setting it to 0.");
                position = 0;
            } else {
                position += 30;
            }
            // Integer division truncates toward zero. Example: td 6, end 100, input -50 becomes
            // -20, and -20/6 = -3 gives 97. td must be non-zero.
            int i = mPlaylistResponse.end + (position / mPlaylistResponse.td);
            if (position == 0)
                i -= 5;  //To jump to a similar point in LIVE.
            // Same floor as updatePlaylist: two segments above start.
            if (i < mPlaylistResponse.start + 2)
                i = mPlaylistResponse.start + 2;

            mPlaylistIndex = i;
            mStartTime = UtilsManager.currentTimeMillis();
            mStartIndex = i;

            Log.d("ProxyServer", "seek mPlaylistIndex: " + mPlaylistIndex);


            // With server optimisation the playlist points back at this proxy, so the first
            // segment is fetched before the player asks for it. mDownloadManager must already
            // exist here.
            if (mServerOptimisation == true) {
                final int key = mPlaylistIndex;
                String uri = getUriForKey(key);
                Log.d("ProxyServer", "Starting to download first video. key: " + key);
                mDownloadManager.mFirstDownload = true;
                mDownloadManager.mFirstDownloadKey = key;
                mDownloadManager.download(uri, key);
            }
        }

        public String generatePlaylist() {
            if (mPaused == false) {
                // Segments that should have played since mStartTime. Example: td 6 and 13,000 ms
                // elapsed gives floor(13000/6000) = 2, so nextID = mStartIndex + 2. While paused
                // the index stays frozen.
                int numberOfItemsPassed = (int) Math.floor((1.0 * (UtilsManager.currentTimeMillis() - mStartTime)) / (mPlaylistResponse.td * 1000));
                int nextID = mStartIndex + numberOfItemsPassed;

                //Make sure the index doesn't get beyond the 3rd future video of the current index. Otherwise,
                //we might end up requesting videos that don't exist in the server and that's going to break streaming.
                if (nextID >= mPlaylistIndex + 4)
                    nextID = mPlaylistIndex + 4 - 1;

                //Make sure the index doesn't go beyond the 4th item from the end of the playlist.
                if (nextID > mPlaylistResponse.end - 4 + 1)
                    nextID = mPlaylistResponse.end - 4 + 1;
                else if (nextID < mPlaylistResponse.start)
                    nextID = mPlaylistResponse.start;

                mPlaylistIndex = nextID;
            }

            String length = Integer.toString(mPlaylistResponse.td);
            // There is no #EXT-X-ENDLIST, so HLS players treat this as a live playlist and keep
            // reloading it. Each reload moves the index in generatePlaylist and may refresh data
            // in serve.
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-TARGETDURATION:" + length;

            for (int i = 0; i < 4; i++) {   //Add 4 items so that the player can buffer ahead.
                if (i == 0)
                    playlist += ("\n#EXT-X-MEDIA-SEQUENCE:" + Integer.toString(mPlaylistIndex));
                playlist += ("\n#EXTINF:" + length + ",");
                playlist += ("\n" + getUriForKey(mPlaylistIndex + i));
            }

            return playlist;
        }
    }

    /**
     * Filled by Gson, so field names must match the response keys. A non-negative si switches to
     * sip, and a positive sleeptime delays further reports.
     */
    public class RequestServerChangeResponse {
        String sip;
        int si;
        int sleeptime;  //Don't report again for this long.

        public RequestServerChangeResponse() {
            sip = null;
            si = -1;
            sleeptime = 0;
        }

    }

    public int getCurrentPos() {
        if (mPlaylistManager != null && mPlaylistManager.mPlaylistResponse != null) {
            return mPlaylistManager.currentPos();
        }
        return 0;
    }

    public int getDuration() {
        if (mPlaylistManager != null && mPlaylistManager.mPlaylistResponse != null) {
            return mPlaylistManager.mPlaylistResponse.totalDuration;
        }
        return 0;
    }

    /**
     * Any exception, such as no download manager yet, gives 0.
     */
    public int getSpeed() {
        int s = 0;
        try {
            s = mDownloadManager.calculateSpeed();
        } catch (Exception e) {

        }
        return s;
    }

    public void initServer(String playlistURL, String sip, int si, String sid, PlaylistResponse response, int startPos, int q) {
        // reset() first cancels the downloads and auto-update thread of the previous stream.
        // mDownloadManager must exist before PlaylistManager, whose constructor seeks and may
        // start the first download.
        reset();

        mPlaylistURL = playlistURL;
        mStreamingServer = sip;
        mSI = si;
        mQuality = q;
        mSID = sid;
        mRSCReport.sid = sid;
        mDownloadManager = new DownloadManager();
        mPlaylistManager = new PlaylistManager(response, startPos);

        mServeErrorCount = 0;
        mPlayerStopped = false;
    }

    public void reset() {
        if (mDownloadManager != null) {
            mDownloadManager.cleanup();
            mDownloadManager = null;
        }

        mPlaylistManager = null;

        if (mAutoUpdateThread != null) {
            mAutoUpdateThread.interrupt();
            mAutoUpdateThread = null;
        }
    }

    public void seekToPos(int pos) {
        mPaused = false;
        if (mDownloadManager != null) {
            // Forgetting the last requested key lets the first download after the seek wake
            // waiters, and eviction then measures distances from mFirstDownloadKey.
            mDownloadManager.reset();
        }
        if (mPlaylistManager != null) {
            mPlaylistManager.seek(pos);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, List<String>> parameters = session.getParameters();

        Log.d("ProxyServer", "serve " + uri);

        try {
            // Once mPlayerStopped is set, every request gets 500 until initServer clears it.
            if (mPlayerStopped || mPlaylistManager == null) {   // Prevent NPE when serve is called after the PlaylistManager was deleted.
                Log.e("ProxyServer", "Player stopped or Playlist Manage is null. uri: " + uri);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "");
            }

            if (uri.equals("/playlist.m3u8")) {
                if (mPaused == false) {
                    long diff = UtilsManager.currentTimeMillis() - mPlaylistManager.mPlaylistUpdateTime;
                    // Refresh only after a quarter of a segment: with td 6, more than 1500 ms
                    // since the last update. mPlaylistUpdateTime moves only when a response is
                    // parsed, so after a failure the next request retries at once.
                    if (diff > (mPlaylistManager.mPlaylistResponse.td * 1000) / 4) {
                        int httpCode = updatePlaylistInfoFromServer();
                        if (httpCode < 200 || httpCode >= 400) {
                            Log.w("ProxyServer", "Http error code received: " + httpCode + " Server error count: " + mServeErrorCount);
                            //Close the player if the error increases more than a certain amount of time. Otherwise might lock up the player.
                            mServeErrorCount++;
                            if (mServeErrorCount > 4) {
                                mPlayerStopped = true;
                            }

                            Response response;
                            switch (httpCode) {
                                case 400:
                                    response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "");
                                    break;
                                case 404:
                                    response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
                                    break;
                                case 503:
                                    response = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/html", "");
                                    break;
                                default:
                                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "");
                                    break;
                            }
                            // -1 means no HTTP response at all. The player then still gets a
                            // playlist built from the last known data, and the listener hears of
                            // it only once mPlayerStopped is set, on the fifth consecutive
                            // failure. Any other error code is passed to the player, and the
                            // listener is told from the second consecutive failure on.
                            if (httpCode == -1) {
                                if (mPlayerStopped) {
                                    mProxyListener.onProxyError(httpCode);
                                }
                            } else {
                                if (mServeErrorCount > 1)
                                    mProxyListener.onProxyError(httpCode);
                                return response;
                            }
                        } else {
                            mServeErrorCount = 0;
                        }
                    }
                }
                String playlistData = mPlaylistManager.generatePlaylist();

                return newFixedLengthResponse(Response.Status.OK, "application/x-mpegURL", playlistData);
            } else if (uri.endsWith(".ts")) {
                //if TS
                String query = "";
                // The query is rebuilt from the parsed parameters, keeping only the first value of
                // each key in the map's key order. It becomes part of the URL download() fetches
                // when the segment is not cached.
                if (parameters.isEmpty() == false) {
                    Set<String> s = parameters.keySet();
                    Iterator<String> i = s.iterator();
                    while (i.hasNext()) {
                        String key = i.next();
                        query += query.length() == 0 ? "?" : "&";
                        query += key + "=" + parameters.get(key).get(0);
                    }
                }

                // getVideoFile blocks this server thread for up to 33 seconds while the segment
                // downloads. Null means the key is outside the four listed segments, or the
                // download failed or did not finish in time.
                InputStream inputStream = mDownloadManager.getVideoFile(uri + query);
                if (inputStream != null) {
                    return newChunkedResponse(Response.Status.OK, "video/mp2t", inputStream);
                } else {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
                }
            } else {
                throw new Exception("URI not found! " + uri);
            }

        } catch (Exception e) {
            Log.e("ProxyServer", "Exception in serve. URI: " + uri, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "");
        }
    }

    public void setPause(boolean p) {
        if (mPaused == p)
            return;
        mPaused = p;

        if (mPaused == true) {
            //Start a thread to keep the playlist uptodate even when the app is in paused state.
            mAutoUpdateThread = new Thread (new Runnable()
            {
                @Override
                public void run()
                {
                    int failedCount = 0;
                    // interrupt() usually lands in Thread.sleep, whose InterruptedException is
                    // caught and clears the flag. So the loop really ends on the mPaused or
                    // mAutoUpdateThread checks; setPause(false) and reset() each change one of
                    // them. After five consecutive failed updates the thread gives up until the
                    // next pause.
                    while (mPaused == true && mAutoUpdateThread != null && Thread.interrupted() == false && failedCount < 5) {
                        try{
                            Thread.sleep(mPlaylistManager.mPlaylistResponse.td *1000);
                            int httpCode = updatePlaylistInfoFromServer();
                            if (httpCode < 200 || httpCode >= 400) {
                                failedCount++;
                            } else {
                                failedCount = 0;  //Only consecutive failures count.
                            }
                        } catch (Exception e) {
                            Log.e("ProxyServer", "autoUpdateThread exception occurred!", e);
                        }
                    }
                }
            });
            mAutoUpdateThread.start();
        } else {  //When user unpauses, update time parameters.
            // Restarting the clock from the current index keeps generatePlaylist from counting
            // paused time as played. Example: a 60-second pause with td 6 would otherwise count 10
            // segments, capped at 3 per request.
            mPlaylistManager.mStartTime = UtilsManager.currentTimeMillis();
            mPlaylistManager.mStartIndex = mPlaylistManager.mPlaylistIndex;

            if (mAutoUpdateThread != null) {
                mAutoUpdateThread.interrupt();
                mAutoUpdateThread = null;
            }
        }
    }

    @Override
    public void stop() {
        reset();
        mRSCReport.cleanup();
        super.stop();
    }

    int updatePlaylistInfoFromServer() {
        int httpCode = -1;
        String url = mPlaylistURL;
        // mPlaylistURL must already carry a query string, since the offset is appended with '&'.
        url += "&liveoffset=" + mPlaylistManager.currentPos();
        Log.d("ProxyServer", "PlaylistURL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            okhttp3.Response aResponse = mHttpClient.newCall(request).execute();
            httpCode = aResponse.code();
            // string() reads the body fully and closes it, so only the error branch closes
            // explicitly.
            if (aResponse.isSuccessful()) {
                String data = aResponse.body().string();
                Log.d("ProxyServer", "PlaylistResponse: " + data);
                // An empty body keeps the old playlist but still returns the success code, which
                // callers count as a success.
                if (data != null && data.length() > 0) {
                    Gson gson = new Gson();
                    PlaylistResponse response = gson.fromJson(data, PlaylistResponse.class);
                    mPlaylistManager.updatePlaylist(response);
                } else {
                    Log.w("ProxyServer", "Invalid http response. Unable to update playlist. Ignore it.");
                }
            } else {
                Log.w("ProxyServer", "Http error code received: " + httpCode);
                aResponse.close();
            }
        } catch (IOException e) {

        }
        return httpCode;
    }

    //--- Download Manager ---
    public class DownloadManager {
        // Server threads and download callbacks share these two: they are read and changed only
        // under this DownloadManager's lock.
        SparseArray<DownloadItem> mCache = new SparseArray<>();
        List<SpeedSample> mSpeedSampleList = new ArrayList<SpeedSample>();

        final Object mSyncLock = new Object();
        boolean mFirstDownload = false;
        int mFirstDownloadKey;
        final long SPEED_SAMPLE_TIME_WINDOW = 60 * 1000;
        int mMaxCacheSizeInKB;
        int mCacheSizeInKB = 0;
        int mLastRequestedVideoKey = -1;
        boolean mShuttingDown = false;
        int mLastCalculatedSpeed = 0;

        class DownloadItem {
            String uri;
            int state;
            byte[] data;
            int key;
            int sizeInKB;
            long startTime;
            Call httpCall;

            public DownloadItem(String uri, int key) {
                this.uri = uri;
                state = 0;
                data = null;
                this.key = key;
                sizeInKB = 0;
                startTime = 0;
                httpCall = null;
            }
        }

        class SpeedSample {
            long mTime;
            int mSizeInKB;
            int mDuration;

            public SpeedSample(long time, int size, int duration) {
                mTime = time;
                mSizeInKB = size;
                mDuration = duration;
            }
        }


        public DownloadManager() {
            //Calculate max cache size
            ActivityManager activityManager = (ActivityManager) ((Activity) mProxyListener).getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = activityManager.getMemoryClass();
            // getMemoryClass is in MB. Example: 192 with mMaxAppCache 100 gives min(182, 100) =
            // 100 MB = 102,400 KB. 24 gives 14, raised to 20 MB = 20,480 KB. The mMaxAppCache cap
            // is checked first, so with more memory a cap below 20 is kept.
            int availableMemoryClass = memoryClass - 10;
            if (availableMemoryClass > mMaxAppCache)
                availableMemoryClass = mMaxAppCache;             // Use the max, even if more memory is available.
            else if (availableMemoryClass < 20)
                availableMemoryClass = 20;
            mMaxCacheSizeInKB = availableMemoryClass * 1024;
            Log.d("DownloadManager", "Memory Class: " + memoryClass + "MB Memory Available: " + availableMemoryClass + "MB MaxCacheSize: " + mMaxCacheSizeInKB + "KB");
        }

        synchronized void cleanupCache(int key) {
            // SparseArray keeps keys sorted, so the ends are the lowest and highest keys. The end
            // farther from key goes first, and ties take the lowest. At least one item always
            // stays, even over the limit. Items still downloading count 0 KB, so removing them
            // lowers no total.
            while (mCacheSizeInKB >= mMaxCacheSizeInKB && mCache.size() > 1) {
                int itemIndexToDelete = 0;
                int firstItem = mCache.keyAt(0);
                int lastItem = mCache.keyAt(mCache.size() - 1);
                int val1 = Math.abs(lastItem - key);
                int val2 = Math.abs(firstItem - key);
                if (val1 > val2) {
                    //Delete the item with larger difference
                    itemIndexToDelete = mCache.size() - 1;
                }
                DownloadItem item = mCache.valueAt(itemIndexToDelete);
                if (item != null) {
                    Log.d("DownloadManager", "cleanupCache Item index to delete: " + itemIndexToDelete + " key: " + item.key);
                    item.data = null;
                    mCacheSizeInKB -= item.sizeInKB;
                    if (mCacheSizeInKB < 0) {
                        Log.w("DownloadManager", "cleanupCache cache size is negative: " + mCacheSizeInKB);
                    }
                } else {
                    Log.w("DownloadManager", "cleanupCache Item is already null. No need to delete. itemIndexToDelete: " + itemIndexToDelete);
                }
                mCache.removeAt(itemIndexToDelete);
            }
        }

        /**
         * Active means state 1. download() cancels any active item before starting another, so at
         * most one is expected.
         */
        synchronized DownloadItem getActiveDownloadItem() {
            for (int i = mCache.size() - 1; i >= 0; i--) {  //Start from the end of cache since active download is probably in there.
                DownloadItem item = null;
                try {
                    item = mCache.valueAt(i);
                } catch (Exception e) {
                    Log.e("DownloadManager", "getActiveDownloadItem " + e.getMessage());
                }
                if (item != null && item.state == 1)
                    return item;
            }
            return null;
        }

        synchronized void removeDownloadItemFromCache(int key, Call call) {
            DownloadItem item = mCache.get(key);
            if (item != null) {
                Log.d("DownloadManager", "removeDownloadItemFromCache removing key: " + key);
                // A newer download for the same key replaces the cache entry with its own call, so
                // a late callback of a cancelled call must leave that entry alone. A finished item
                // has httpCall null and is never removed here.
                if (item.httpCall == call) {
                    item.data = null;
                    mCache.remove(key);
                } else {
                    Log.d("DownloadManager", "removeDownloadItemFromCache Ignored key: " + key);
                }
            } else {
                Log.d("DownloadManager", "removeDownloadItemFromCache key is not found in cache: " + key);
            }
        }

        void notifyWaiters(int key) {
            // Only the key the player last asked for wakes the waiters, because getVideoFile
            // re-reads its own item after waking and returns null if it is not finished. -1 means
            // nothing has been requested since the last reset, so the first download after a seek
            // always wakes.
            if (mLastRequestedVideoKey == key || mLastRequestedVideoKey == -1) {
                Log.d("DownloadManager", "download onResponse notify waiter for key: " + key);
                synchronized (mSyncLock) {  //Notify any waiters if we completed downloading a video.
                    mSyncLock.notifyAll();   //Only one request waits at a time, so waking all waiters is good enough.
                }
            } else {
                Log.d("DownloadManager", "download onResponse no need to notify. key: " + key + " lastRequestedKey: " + mLastRequestedVideoKey);
            }
        }

        private synchronized void downloadNextItemIfYouCan(int nextKey) {
            Log.d("DownloadManager", "downloadNextItemIfYouCan cacheSize: " + mCacheSizeInKB + "KB  #items in Cache: " + mCache.size() + " nextKey: " + nextKey);
            if (mShuttingDown == true)
                return;

            //Get the next item which hasn't been downloaded yet. Start downloading the next item after nextKey
            DownloadItem item = null;
            // Keys already in the cache are skipped. One still downloading ends the read-ahead, so
            // only one download is active at a time.
            do {
                item = mCache.get(nextKey);
                if (item != null) {
                    if (item.state == 1) {
                        Log.d("DownloadManager", "downloadNextItemIfYouCan item is being downloaded key: " + nextKey + ". No need to download another item.");
                        return;
                    }
                    nextKey++;
                }
            }
            while (item != null);

            // Keys outside the server's current start..end range are never requested.
            if (nextKey > mPlaylistManager.mPlaylistResponse.end || nextKey < mPlaylistManager.mPlaylistResponse.start) {
                Log.d("DownloadManager", "downloadNextItemIfYouCan Key is not in range: " + nextKey);
                return;
            }

            // The check runs before the new segment's size is known, so the cache can exceed the
            // limit by one segment. Only one item is evicted per call.
            if (mCacheSizeInKB >= mMaxCacheSizeInKB) {   //Make sure after this new item is added, the cache doesn't grow too large
                int itemIndexToDelete = 0;
                int firstItem = 0;
                int lastRequestedKey = mLastRequestedVideoKey;
                if (lastRequestedKey == -1)   //Use lastRequestedVideo since nextKey is going to be ahead of the player when fast forwarding causing the distances to get messed up.
                    lastRequestedKey = mFirstDownloadKey;
                firstItem = mCache.keyAt(0);
                int lastItem = mCache.keyAt(mCache.size() - 1);

                int nextKeyDistance = nextKey - lastRequestedKey;
                int keyDistance1 = Math.abs(lastItem - lastRequestedKey);  //Use lastItem in cache instead of nextItem.
                int keyDistance2 = Math.abs(firstItem - lastRequestedKey);  //Use firstItem in cache
                // Evict only if an end of the cache lies farther from the player than the new key.
                // Example: lastRequestedKey 95, nextKey 100 (distance 5). With keys 90..99 cached
                // neither end exceeds 5 and nothing is fetched. With 88..99 cached key 88
                // (distance 7) is evicted. nextKeyDistance is signed, so a key behind the player
                // always qualifies.
                if (keyDistance1 > nextKeyDistance || keyDistance2 > nextKeyDistance) {
                    if (keyDistance1 > keyDistance2) {
                        //The last item has the larger distance to the last requested video key. Delete it.
                        itemIndexToDelete = mCache.size() - 1;
                    } else {
                        itemIndexToDelete = 0;
                    }
                    try {
                        item = mCache.valueAt(itemIndexToDelete);
                    } catch (Exception e) {
                        item = null;
                        Log.e("DownloadManager", "downloadNextItemIfYouCan exception occured!", e);
                    }
                    if (item != null) {
                        Log.d("DownloadManager", "Item index to delete: " + itemIndexToDelete + " key: " + item.key);
                        item.data = null;
                        mCache.remove(item.key);
                        mCacheSizeInKB -= item.sizeInKB;
                        if (mCacheSizeInKB < 0) {
                            Log.w("DownloadManager", "downloadNextItemIfYouCan cache size is negative: " + mCacheSizeInKB);
                        }
                    } else {
                        Log.d("DownloadManager", "downloadNextItemIfYouCan Item is already null. No need to delete. itemIndexToDelete: " + itemIndexToDelete);
                    }
                } else {
                    //Don't delete any previous item even though we have reached max cache size. The item to download is farther away
                    //than both ends of the cache.
                    Log.d("DownloadManager", "downloadNextItemIfYouCan No need to download this item for now. key: " + nextKey);
                    return;
                }
            } else {
                Log.d("DownloadManager", "downloadNextItemIfYouCan We have free space for: " + nextKey);
            }

            download(mPlaylistManager.getUriForKey(nextKey), nextKey);
            return;
        }

        public synchronized void download(String videoName, final int key) {
            Log.d("DownloadManager", "download uri:" + videoName + " key: " + key);

            DownloadItem item = mCache.get(key);
            if (item != null) {
                // A finished item is not fetched again. Instead the chain moves to the next key,
                // so read-ahead continues after a seek onto cached data.
                if (item.state == 2) {
                    Log.d("DownloadManager", "download video already in cache: " + key);
                    downloadNextItemIfYouCan(key + 1);
                    return;  //We finished downloading this. No need to download again. Ignore it.
                }
            }

            //Before starting to a new download, check the active download items. We should limit the active downloads to 1.
            //If there is already an active download, cancel that first.
            item = getActiveDownloadItem();
            if (item != null && item.httpCall != null) {
                Log.d("DownloadManager", "download Ops we got an active download. Cancel it first before starting a new one: " + item.key);
                // Once its entry is removed, the cancelled call's callback finds no matching entry
                // and leaves the new one alone.
                item.httpCall.cancel();
                removeDownloadItemFromCache(item.key, item.httpCall);
                item.httpCall = null;
            }

            //Let's create a new item and put it in cache and add a http request
            item = new DownloadItem(videoName, key);
            item.state = 1; //Let's set it as being downloaded. We waiting for the http response.
            item.startTime = UtilsManager.currentTimeMillis();
            // A state 1 entry has no data and sizeInKB 0 until onResponse fills it.
            mCache.put(key, item);

            // The host is read when the download starts, so a server change applies only to
            // downloads started afterwards.
            String url = "https://" + mStreamingServer + videoName;
            Log.d("DownloadManager", "download New download starting: " + key + " url: " + url);

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            item.httpCall = mHttpDownloadClient.newCall(request);

            //Asynchronous http call to get the videoFile. It won't be available until it's downloaded
            item.httpCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The key is read back from the file name between the last '/' and ".ts", so
                    // segment names must be plain integers or parseInt throws in this callback.
                    String url = call.request().url().toString();
                    int key = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf(".ts")));
                    Log.e("DownloadManager", "download onFailure item: " + key + " URL: " + url + " Exception: " + e);
                    removeDownloadItemFromCache(key, call);
                    //Let the waiter know that this item is not coming.
                    notifyWaiters(key);
                    // Calls cancelled by download(), reset() or cleanup() end here too and must
                    // not trigger a server change.
                    if (!call.isCanceled()) {
                        Log.w("DownloadManager", "download onFailure Request is not cancelled. Calling requestServerChange() for key  " + key);
                        try {
                            requestServerChange(0);  //Force server change since download failed.
                        } catch (Exception e2) {
                            Log.e("DownloadManager", "download onFailure exception for requestServerChange", e2);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, okhttp3.Response aResponse) {
                    String url = call.request().url().toString();
                    int key = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf(".ts")));
                    Log.d("DownloadManager", "download Got response for item: " + key + " URL: " + url);

                    if (call.isCanceled()) {
                        Log.d("DownloadManager", "onResponse Request is cancelled. Key:  " + key);
                        removeDownloadItemFromCache(key,call);
                        aResponse.close();
                        return;
                    }

                    if (aResponse.isSuccessful()) {
                        int contentLength = (int)aResponse.body().contentLength();
                        ByteArrayOutputStream outputStream = null;

                        DownloadItem item = null;
                        try {
                            byte[] buffer = new byte[128 * 1024];  //128KB
                            if (contentLength > 0 && buffer.length > contentLength)    //No need for a buffer larger than the content; -1 means unknown.
                                buffer = new byte[contentLength];
                            outputStream = new ByteArrayOutputStream();
                            Log.d("DownloadManager", "download onResponse key: " + key + " contentLength: " + contentLength);
                            InputStream inputStream = aResponse.body().byteStream();
                            int bytesRead = 0;
                            while ((bytesRead = inputStream.read(buffer)) > -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            inputStream.close();
                            if (outputStream.size() != contentLength) {
                                Log.w("DownloadManager", "onResponse unable to get all the data. contentLength: " + contentLength + " received length: " + outputStream.size());
                            }

                            // Cancellation can also happen while the body is read; the data is
                            // then dropped.
                            if (call.isCanceled()) {
                                Log.w("DownloadManager", "onResponse Request is cancelled. URL:  " + call.request().url());
                                removeDownloadItemFromCache(key, call);
                                return;
                            }

                            //Update the item with downloaded data.
                            synchronized (DownloadManager.this) {
                                item = mCache.get(key);
                                if (item != null) {
                                    item.data = outputStream.toByteArray();
                                    // Sizes are truncated to whole KB: 1,500,000 bytes gives 1464 KB.
                                    item.sizeInKB = outputStream.size() / 1024;
                                    mCacheSizeInKB += item.sizeInKB;
                                    //Item has been downloaded and updated in the cache. Change it's state. So that players can access it.
                                    item.state = 2;  //Download finished
                                    item.httpCall = null;   //The call finished. No need to store this now.
                                } else {
                                    Log.e("DownloadManager", "onResponse unable to find key in cache: " + key);
                                    return;
                                }
                            }
                        } catch (InterruptedIOException interruptedIOException) {
                            Log.e("DownloadManager", "download onResponse timeout exception for key: " + key, interruptedIOException);
                            synchronized (DownloadManager.this) {
                                item = mCache.get(key);
                            }
                            if (item != null) {
                                long endTime = UtilsManager.currentTimeMillis();
                                int duration = (int) (endTime - item.startTime);
                                SpeedSample sample;
                                sample = new SpeedSample(endTime, outputStream != null ? outputStream.size() / 1024 : 0, duration);
                                synchronized (DownloadManager.this) {
                                    mSpeedSampleList.add(sample);
                                }

                                //Ask for a server change right away instead of waiting for later downloads,
                                //since the player might already be waiting for this item.
                                requestServerChange(0);

                                removeDownloadItemFromCache(key,call);

                                //Let the waiter know that this item is not coming.
                                notifyWaiters(key);
                            } else {
                                Log.e("DownloadManager", "download onResponse timeout exception unable to find key in cache: " + key);
                            }
                            return;
                        } catch (OutOfMemoryError outOfMemoryError) {
                            Log.e("DownloadManager", "download onResponse OutOfMemoryError exception key: " + key, outOfMemoryError);
                            // Example: with 60,000 KB cached the limit becomes 60,000 - 4,096 =
                            // 55,904 KB, and never less than 20,480 KB.
                            mMaxCacheSizeInKB = mCacheSizeInKB - 4 * 1024; //Lower cache size by 4MB
                            if (mMaxCacheSizeInKB < 20 * 1024)
                                mMaxCacheSizeInKB = 20 * 1024;
                            Log.d("DownloadManager", "New mMaxCacheSizeInKB: " + mMaxCacheSizeInKB);

                            //Delete the current request to free up memory.
                            removeDownloadItemFromCache(key,call);

                            //Now let's try to delete some cache which should give us some more memory allowing the next download to proceed.
                            cleanupCache(key);

                            //Let's notify the waiter so the player can request the item again.
                            notifyWaiters(key);
                            return;
                        } catch (Exception e) {
                            Log.e("DownloadManager", "download onResponse exception for URL: " + call.request().url(), e);
                            Log.d("DownloadManager", "Call isCancelled: " + call.isCanceled());

                            //Let's notify the waiter so the player can request the item again.
                            removeDownloadItemFromCache(key,call);
                            notifyWaiters(key);
                            return;
                        } finally {
                            aResponse.close();
                        }

                        //Make stats
                        long endTime = UtilsManager.currentTimeMillis();
                        int duration = (int) (endTime - item.startTime);
                        SpeedSample sample = new SpeedSample(endTime, item.sizeInKB, duration);
                        synchronized (DownloadManager.this) {
                            mSpeedSampleList.add(sample);
                        }

                        Log.d("DownloadManager", "downoad time for key " + key + " duration " + duration + " size " + contentLength);

                        Log.d("DownloadManager", "download onResponse download finished key: " + key + " contentLength: " + contentLength);

                        //If anyone is waiting for it, notify them so that they can retrieve it in getVideoFile.
                        notifyWaiters(key);

                        // requestServerChange blocks this callback thread for up to the 10-second
                        // call timeout of mHttpClient; the item is already marked finished, so the
                        // player's next request does not take it for an active download.
                        // mMinSpeedLimit is compared in the kilobits per second of calculateSpeed.
                        try {
                            int speed = calculateSpeed();
                            if (speed < mMinSpeedLimit) {
                                requestServerChange(speed);
                            }
                        } catch (Exception e) {
                            Log.e("DownloadManager", "download onResponse exception for requestServerChange", e);
                        }

                        try {
                            //Right after we finish this download, let's start the next one to stay ahead of the player.
                            downloadNextItemIfYouCan(key + 1);
                        } catch (Exception e) {
                            Log.e("DownloadManager", "download onResponse exception for downloadNextItemIfYouCan", e);
                        }
                    } else {
                        //Handle failures
                        Log.e("DownloadManager", "download onResponse: aResponse.isSuccessful failed! httpCode: " + aResponse.code());
                        aResponse.close();

                        //Force server change since download failed.
                        requestServerChange(0);

                        //Delete the failed download request. There is no retry here; the item is downloaded again when the player requests it.
                        removeDownloadItemFromCache(key,call);
                        notifyWaiters(key);
                    }
                }
            });

        }

        synchronized int calculateSpeed() {
            long currentTime = UtilsManager.currentTimeMillis();
            long cutOffTime = currentTime - SPEED_SAMPLE_TIME_WINDOW;
            // Samples are appended as downloads end, so the oldest are at the front and removal
            // stops at the first one inside the window.
            while (mSpeedSampleList.size() > 0 && mSpeedSampleList.get(0).mTime < cutOffTime)
                mSpeedSampleList.remove(0);

            int osize = 0;
            int tduration = 0;
            for (int i = 0; i < mSpeedSampleList.size(); i++) {
                SpeedSample s = mSpeedSampleList.get(i);
                osize += s.mSizeInKB;
                tduration += s.mDuration;
            }
            // With no samples in the last 60 seconds the previous result is returned. reset() sets
            // it back to 0.
            int speed = mLastCalculatedSpeed;
            if (tduration > 0) {
                // KB times 8 gives kilobits and durations are in milliseconds, so this is kilobits
                // per second. Example: 3000 KB over a total of 6000 ms gives 3000*8*1000/6000 =
                // 4000.
                speed = (osize * 8 * 1000) / tduration;
                mLastCalculatedSpeed = speed;
            }

            Log.d("DownloadManager", "calculateSpeed: sampleCount: " + mSpeedSampleList.size() + " totalSize: " + osize + " totalDuration: " + tduration + " speed:" + speed);
            return speed;
        }

        public InputStream getVideoFile(String fileName) {
            //Linear video download process.

            int key = Integer.parseInt(fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf(".ts")));
            Log.d("DownloadManager", "getVideoFile uri: " + fileName);
            //If the fileName is in Cache and Download is finished, then return the data that is in the cache.
            //If fileName is in Cache and Download is not finished,then wait for download to be finished.
            //If fileName is not in the Cache, then start downloading the item. And then wait for download to be finished.

            if (key < mPlaylistManager.mPlaylistIndex || key >= mPlaylistManager.mPlaylistIndex + 4) {
                Log.w("DownloadManager", "getVideoFile key is out of range. Ignoring the request. key: " + key);
                return null;
            }

            DownloadItem item;
            // Set before any download starts so notifyWaiters wakes for this key.
            mLastRequestedVideoKey = key;
            // mFirstDownload only drives logging here.
            if (mFirstDownload) {
                Log.d("DownloadManager", "This is an initial download. key: " + key);

                if (key == mFirstDownloadKey) {
                    Log.d("DownloadManager", "Congrats! we started downloading from the right index. key:" + key);
                } else {
                    Log.w("DownloadManager", "Opps! We missed the first item. First download key: " + mFirstDownloadKey + " First request key: " + key);
                }
                mFirstDownload = false;
            }

            synchronized (this) {
                item = mCache.get(key);  //Check if it's already in the cache
            }
            if (item != null) {
                if (item.state == 2) {
                    Log.d("DownloadManager", "getVideoFile Item is in cache and already downloaded. Return item: " + key + " length: " + item.data.length);

                    //See if we can go ahead and download the next item once we return the current one to the caller.
                    //This should put the next item in cache before the client triggers download for the next video.
                    downloadNextItemIfYouCan(key + 1);

                    //Return the item right away.
                    return new ByteArrayInputStream(item.data);
                } else if (item.state == 1) {
                    //Item is being downloaded. Wait for it to be fully downloaded before returning it to the player.
                } else {
                    Log.e("DownloadManager", "getVideoFile Item is in unknown state. Don't know what to do: " + key);
                    return null;
                }
            } else {
                Log.d("DownloadManager", "getVideoFile Item is not in cache. Start a new download: " + key);
                download(fileName, key);
            }

            try {
                //Wait for notification that the item has been downloaded.
                synchronized (mSyncLock) {
                    // The 33-second limit is longer than the 30-second call timeout of
                    // mHttpDownloadClient, so a download that times out has already reported
                    // through notifyWaiters before this wait gives up. Any wake-up falls through
                    // to the state check below. This includes one meant for another waiter. There
                    // an unfinished item yields null and the player gets a 404. The item is looked
                    // at under mSyncLock, which notifyWaiters takes after a download ends, so a
                    // download that ended before this point is not waited for.
                    synchronized (this) {
                        item = mCache.get(key);
                    }
                    if (item != null && item.state == 1)
                        mSyncLock.wait(33000);  //Wait for up to 33 seconds.
                }
            } catch (InterruptedException e2) {
                //Http call will respond eventually and notify any waiters.
                Log.e("DownloadManager", "getVideoFile mSyncLock.wait Exception occurred!", e2);
            } catch (OutOfMemoryError e3) {
                Log.e("DownloadManager", "getVideoFile mSyncLock.wait Exception occurred!", e3);
                return null;
            }

            Log.d("DownloadManager", "getVideoFile mSyncLock.wait finished. Let's check the item's state: " + key);
            synchronized (this) {
                item = mCache.get(key);
            }
            if (item != null) {
                if (item.state == 2) {
                    //Download probably finished since we are waken up now.
                    Log.d("DownloadManager", "getVideoFile Item has finished downloading, return it: " + key);
                    return new ByteArrayInputStream(item.data);
                } else {
                    Log.w("DownloadManager", "getVideoFile Item is still being downloaded. Don't know what to do: " + key);
                    return null;
                }
            } else {
                Log.e("DownloadManager", "getVideoFile was wating for " + key + " however item not found in mCache");
                return null;
            }
        }

        public synchronized void cleanup() {
            // Set first so callbacks still running stop chaining new downloads through
            // downloadNextItemIfYouCan.
            mShuttingDown = true;
            for (int i = 0; i < mCache.size(); i++) {
                DownloadItem item = null;
                try {
                    item = mCache.valueAt(i);
                } catch (Exception e) {
                    Log.e("DownloadManager", "cleanup exception occured!", e);
                }
                if (item != null) {
                    if (item.httpCall != null) {
                        item.httpCall.cancel();
                        item.httpCall = null;
                    }
                    if (item.data != null) {
                        Log.d("DownloadManager", "cleanup " + i + " " + item.key);
                        item.data = null;
                    }
                }
            }
            mCache.clear();
            mCacheSizeInKB = 0;
            mSpeedSampleList.clear();
        }

        void requestServerChange(int speed) {
            if (mPlaylistManager == null)
                return;

            Log.d("DownloadManager", "requestServerChange speed: " + speed);

            long currentTime = UtilsManager.currentTime();
            // reportAfterTime and sleeptime use the units of UtilsManager.currentTime(), not the
            // millisecond clock used for downloads. Until that time passes no report is sent and
            // no server change happens.
            if (mRSCReport.reportAfterTime > currentTime)
                return;

            final RequestServerChangeReportItem request = new RequestServerChangeReportItem(speed);

            mRSCReport.request = request;

            Activity activity = (Activity) mProxyListener;
            final SharedPreferences sp = activity.getSharedPreferences(mSharedFile, Context.MODE_PRIVATE);
            String lsip = sp.getString("lsip", "");
            String url = String.format(activity.getString(R.string.request_sc_url), lsip);
            Gson gson = new Gson();
            // Gson writes the report's fields by name, so renaming a field of
            // RequestServerChangeReport or its item changes the JSON sent. previousReqList goes
            // along with the current request.
            final RequestBody body = RequestBody.create(gson.toJson(mRSCReport), MediaType.get("application/json; charset=utf-8"));
            final Request aRequest = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // temp is the item just built. It is added to the history whether or not the server
            // answered, and gotResponse records which.
            RequestServerChangeReportItem temp = mRSCReport.request;
            try {
                // Synchronous call on the caller's thread, usually an OkHttp callback thread.
                okhttp3.Response aResponse = mHttpClient.newCall(aRequest).execute();
                int httpCode = aResponse.code();
                Log.d("DownloadManager", "requestServerChange response received: httpCode:" + httpCode);

                if (aResponse.isSuccessful()) {
                    String data = aResponse.body().string();
                    Log.d("DownloadManager", "requestServerChange response data:" + data);

                    RequestServerChangeResponse response = gson.fromJson(data, RequestServerChangeResponse.class);
                    if (response != null) {
                        if (response.si >= 0) {  //A non-negative si (server index) means the server suggests switching to that server.
                            Log.d("DownloadManager", "requestServerChange changing server to: " + response.si);

                            mSI = response.si;
                            mStreamingServer = response.sip;
                            mPreferredServerIndex = mSI;
                            // Clearing samples keeps the old server's speed from triggering
                            // another change at once. The new mStreamingServer is used by the next
                            // download.
                            synchronized (this) {
                                mSpeedSampleList.clear();
                            }
                        }
                        if (response.sleeptime > 0) {
                            //if this is negative or zero, no sleep required.
                            mRSCReport.reportAfterTime = UtilsManager.currentTime() + response.sleeptime;
                        }
                        temp.gotResponse = true;
                        temp.newSI = response.si;
                    }
                } else {
                    aResponse.close();
                }
            } catch (Exception e) {
                Log.e("DownloadManager", "requestServerChange exception occured!", e);
            }

            mRSCReport.addReport(temp);
        }

        public synchronized void reset() {
            mLastCalculatedSpeed = 0;
            mLastRequestedVideoKey = -1;
            DownloadItem item = getActiveDownloadItem();
            if (item != null && item.httpCall != null) {
                item.httpCall.cancel();
                removeDownloadItemFromCache(item.key, item.httpCall);
                item.httpCall = null;
            }
            //The cache is not cleared since it's still valid in most cases.
        }
    }

}
