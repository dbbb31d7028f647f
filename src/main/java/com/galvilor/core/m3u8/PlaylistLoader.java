/*
 * Downloads an HLS playlist over HTTP, parses it, and keeps the state of the resulting media
 * playlist: its live and end-list flags, its raw text and its segments. When the first fetch
 * yields a master playlist, load follows its first variant and fetches again, replacing the stored
 * URL with the variant's. Until load succeeds, the getters return field defaults, and getSegments
 * returns a new empty map.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.segment.Segment;
import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import okhttp3.Request;
import sdk.core.common.util.HttpClientProvider;

public class PlaylistLoader {

    private URL url;
    private boolean live;
    private boolean endList;
    private String content;
    private Playlist playlist;

    public PlaylistLoader(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // The MalformedURLException escapes unchecked, so a bad URL fails at construction and
            // not later in load.
            throw sneakyThrow(e);
        }
    }

    private Playlist fetchPlaylist(URL url) throws Exception {
        Logger.d("getPlaylist " + url);
        long t = System.currentTimeMillis();
        final Request req = new Request.Builder()
                .url(url.toString())
                .method("GET", null)
                .build();
        // Blocks until the whole response body has been read into memory.
        byte[] data = HttpClientProvider.getInstance().getHttpClient()
                .newCall(req).execute().body().bytes();

        long t2 = System.currentTimeMillis();
        Logger.i("下载m3u8耗时 " + (t2 - t));
        // this.url is the base for resolving relative URIs, and load assigns the field before each
        // fetch, so it equals the url argument.
        M3u8Parser parser = new M3u8Parser(data, Format.EXT_M3U, Encoding.UTF_8, this.url);
        return parser.parse();
    }

    public URL getUrl() {
        return url;
    }

    public boolean isEndList() {
        return endList;
    }

    public String getContent() {
        return content;
    }

    public HashMap<String, Segment> getSegments() {
        if (playlist != null) {
            return playlist.segments;
        } else {
            return new HashMap<>();
        }
    }

    public boolean isLive() {
        return live;
    }

    public String load() {
        try {
            Playlist playlist = fetchPlaylist(url);
            if (playlist.isMediaPlaylist()) {
                live = playlist.live;
                endList = playlist.endList;
                content = playlist.content;
                this.playlist = playlist;
                return content;
            }
            else if(playlist.isMasterPlaylist()) {
                url = new URL(url, playlist.getMasterPlaylist().getPlaylists().get(0).getUri());
                playlist = fetchPlaylist(url);
                if (playlist.isMediaPlaylist()) {
                    live = playlist.live;
                    endList = playlist.endList;
                    content = playlist.content;
                    this.playlist = playlist;
                    return content;
                }
                else
                    throw new Exception("No media list");
            }
            else
                return null;
        } catch (Exception e) {
            // Rethrows the original checked exception unwrapped, so callers must catch Exception
            // broadly.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
