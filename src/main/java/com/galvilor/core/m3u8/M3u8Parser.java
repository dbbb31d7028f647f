/*
 * Decodes the bytes with the given encoding and walks them line by line. The last
 * #EXT-X-STREAM-INF or #EXTINF tag is remembered until the next uri line, which becomes a variant
 * entry or a segment. Segment ids take level 0 and an sn of media sequence plus a running segment
 * index. live is the opposite of the end-list tag.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.MasterPlaylist;
import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.m3u8.data.PlaylistEntry;
import com.galvilor.core.segment.Segment;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parses an HLS playlist: a master playlist gives its variant entries, a media playlist its
 * segments, with ids "0-<sn>" and urls resolved against the playlist's url.
 */
public class M3u8Parser {

    private static final String TAG_START = "#EXTM3U";
    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    private static final String TAG_INF = "#EXTINF:";
    private static final String TAG_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE:";
    private static final String TAG_END_LIST = "#EXT-X-ENDLIST";

    private final String text;
    private final URL url;

    public M3u8Parser(byte[] data, Format format, Encoding encoding, URL url) {
        this.text = new String(data, encoding.charset);
        this.url = url;
    }

    public Playlist parse() throws MalformedURLException {
        MasterPlaylist master = new MasterPlaylist();
        Playlist playlist = new Playlist(master);
        playlist.content = text;
        // Trimmed before splitting so leading blank lines don't hide the #EXTM3U check; both \n
        // and \r\n line ends are accepted.
        String[] lines = text.trim().split("\\r?\\n");
        if (!lines[0].trim().equals(TAG_START)) {
            // Not an EXT-M3U text: returned with only content set, no segments or entries, and
            // live and endList both false.
            return playlist;
        }
        long mediaSequence = 0;
        int index = 0;
        String pendingTag = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith(TAG_MEDIA_SEQUENCE)) {
                mediaSequence = Long.parseLong(line.substring(TAG_MEDIA_SEQUENCE.length()));
            } else if (line.equals(TAG_END_LIST)) {
                playlist.endList = true;
            } else if (line.startsWith(TAG_STREAM_INF) || line.startsWith(TAG_INF)) {
                pendingTag = line;
            } else if (!line.isEmpty() && !line.startsWith("#") && pendingTag != null) {
                if (pendingTag.startsWith(TAG_STREAM_INF)) {
                    master.getPlaylists().add(new PlaylistEntry(line));
                } else {
                    // "#EXTINF:9.5,intro" gives "9.5"; with media sequence 100 the third segment
                    // gets id "0-102".
                    String duration = pendingTag.substring(TAG_INF.length()).split(",")[0];
                    Segment segment = new Segment("0-" + (mediaSequence + index++));
                    segment.setUrl(new URL(url, line).toString());
                    segment.setDuration(Float.parseFloat(duration));
                    // Keyed by absolute url, so a uri repeated in the playlist keeps only its last
                    // segment.
                    playlist.segments.put(segment.getUrl(), segment);
                }
                pendingTag = null;
            }
        }
        playlist.live = !playlist.endList;
        return playlist;
    }
}
