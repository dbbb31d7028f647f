/*
 * Runs one peer-to-peer data channel to a single remote peer, exchanging JSON control messages and
 * binary chunks of segment data over an RtcPeer. To download, requestPiece sends a REQUEST and
 * starts a timeout; the remote answers with a PIECE header giving size and chunk count,
 * onPieceData collects chunks until the count reaches zero, and assemblePiece delivers the joined
 * bytes to the pending callback and the TrafficCounter listener before a PIECE_ACK goes back. To
 * upload, sendSegment splits a segment into 64 KiB chunks, and requests that arrive while an ack
 * is awaited may be queued and served one per received ack. peerHaveSet tracks which sequence
 * numbers the remote is believed to hold.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PeerConnection implements RtcPeerListener {

    /**
     * Event names carried in the "event" field of every JSON control message; handleEvent
     * dispatches on these values.
     */
    private static String TYPE_REQUEST = "REQUEST";
    private static String TYPE_PIECE_NOT_FOUND = "PIECE_NOT_FOUND";
    private static String TYPE_PIECE = "PIECE";
    private static String TYPE_PIECE_ACK = "PIECE_ACK";
    private static String TYPE_BITFIELD = "BITFIELD";
    private static String TYPE_CHOKE = "CHOKE";
    private static String TYPE_UNCHOKE = "UNCHOKE";
    private static String TYPE_HAVE = "HAVE";
    private static String TYPE_LOST = "LOST";
    private static String TYPE_CLOSE = "CLOSE";

    /**
     * JSON keys shared by the outgoing messages built here and by handleEvent when reading
     * incoming ones.
     */
    private static String KEY_EVENT = "event";
    private static String KEY_SEG_ID = "seg_id";
    private static String KEY_SN = "sn";
    private static String KEY_LEVEL = "level";
    private static String KEY_ATTACHMENTS = "attachments";
    private static String KEY_URGENT = "urgent";
    private static String KEY_FIELD = "field";
    private static String KEY_SIZE = "size";

    private RtcPeer dataChannel;
    public String peerId;
    private PeerCallback callback;
    public boolean opened;
    /**
     * pieceSegId, pieceSn and pieceSize describe the incoming piece announced by the latest PIECE
     * header, while currentSegId is the segment of our own outstanding requestPiece; assemblePiece
     * delivers to the callback only when the two segment ids match.
     */
    private String pieceSegId;
    private long pieceSn;
    private String currentSegId;
    public String channelId;
    private int pieceSize;
    /**
     * Set by onChoke after ten reports and cleared by dispatchNextRequest; while true, isReady
     * returns false.
     */
    private boolean choked;
    private boolean downloading;
    private boolean bitmapMode;
    /**
     * Set by sendSegment; while it is true and the queue is non-empty, incoming requests are
     * queued rather than forwarded at once.
     */
    private boolean waitingForAck;
    /**
     * Binary chunks still expected for the current piece, loaded from the PIECE header's
     * attachments count.
     */
    private int remainingPieces;
    private int chokeCount = 0;

    private List<ByteBuffer> pieceBuffers;
    /**
     * Deferred incoming request sequence numbers: urgent ones go to the tail and pollRequest takes
     * from the tail, so the newest urgent request is served first.
     */
    private LinkedList<Long> requestQueue;
    private Timer openTimer;
    private Timer timeoutTimer;

    /**
     * Both fields are volatile, which is why callers read them, lock, then check for null again
     * before use.
     */
    private volatile TrafficCounter listener;
    private volatile SegmentLoaderCallback pendingCallback;

    private Set<Long> peerHaveSet;

    /**
     * The offerer's id always comes first, so both ends build the same channel id: offerer "a" and
     * answerer "b" both get "a-b". The connect timer reports failure through onConnectTimeout
     * unless onOpen cancels it within 20 seconds.
     */
    public PeerConnection(String myPeerId, String theirPeerId, boolean offerer, P2pConfig config, PeerCallback callback, boolean bitmapMode) {
        peerId = theirPeerId;
        this.callback = callback;
        if (offerer) {
            channelId = String.format("%s-%s", myPeerId, theirPeerId);
        } else {
            channelId = String.format("%s-%s", theirPeerId, myPeerId);
        }
        peerHaveSet = new HashSet<>();
        requestQueue = new LinkedList<>();
        pieceBuffers = new ArrayList<>();
        this.bitmapMode = bitmapMode;
        dataChannel = new RtcPeer(channelId, offerer, config, this);
        openTimer = new Timer();
        openTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        }, 20 * 1000);
    }

    /**
     * Runs on the timer thread when a requested piece has not arrived in time; fails the pending
     * callback with currentSegId and clears downloading so isReady can return true again.
     */
    private void onPieceTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;
        Logger.w("datachannel timeout while downloading seg %s from %s", currentSegId, peerId);
        if (pendingCallback != null) {
            // The null check repeats under the lock because the volatile field can change between
            // the first read and taking the lock.
            synchronized (pendingCallback) {
                if (pendingCallback != null) {
                    pendingCallback.onFailure(currentSegId);
                    pendingCallback = null;
                }
            }
        }
        downloading = false;
    }

    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (callback != null) {
            callback.onDataChannelFail(peerId);
        }
    }

    /**
     * Returns false without sending when there is no channel or it is not connected; sendSegment
     * relies on this to skip the binary chunks when the header could not go out.
     */
    private boolean sendJson(JSONObject dictionary) {
        if (dataChannel != null && dataChannel.isConnected()) {
            boolean ok = dataChannel.sendJsonMessage(dictionary);
            if (ok) {
                return true;
            } else {
                Logger.w("datachannel send json error!");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the newest queued sequence number the peer does not already hold. Numbers the peer
     * has are answered with PIECE_NOT_FOUND and skipped by recursion; 0 means nothing is left, so
     * a sequence number of 0 cannot be dispatched.
     */
    private long pollRequest() {
        if (requestQueue.size() == 0) return 0;
        Long sn = requestQueue.pollLast();
        if (sn == null) {
            return 0;
        }

        if (peerHaveSet.contains(sn)) {
            Logger.i("peer already has %d, notify peer", sn);
            sendPieceNotFound(null, sn);
            return pollRequest();
        }
        return sn;
    }

    /**
     * Called when the peer acknowledges a piece we sent: the choke flag is cleared and the next
     * deferred request is handed to the listener to serve.
     */
    private void dispatchNextRequest() {
        choked = false;
        long sn = pollRequest();
        if (sn > 0) {
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.requestPieceFromPeer(peerId, null, sn, false);
                    }
                }
            }
        }
    }

    /**
     * The piece is joined only when the chunk lengths add up to the announced size, e.g. 65536 +
     * 65536 + 18928 = 150000 for a 150000-byte piece. The callback gets the bytes only if the
     * piece belongs to currentSegId, but the listener receives them in any case. A size mismatch
     * fails the callback instead. Both paths clear the chunks and downloading.
     */
    private void assemblePiece() {
        long totalSize = 0;
        for (ByteBuffer buffer : pieceBuffers) {
            totalSize += buffer.remaining();
        }

        if (totalSize == pieceSize) {
            ByteBuffer newBuffer = ByteBuffer.allocate(pieceSize);
            for (ByteBuffer buffer : pieceBuffers) {
                newBuffer.put(buffer);
            }
            // After flip the buffer reads from 0 to pieceSize; its backing array holds exactly
            // pieceSize bytes because the allocation used that size.
            newBuffer.flip();
            if (pendingCallback != null && pieceSegId.equals(currentSegId)) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                try {
                    byte[] buffer = newBuffer.array();
                    if (pieceSegId.equals(currentSegId) && pendingCallback != null) {
                        pendingCallback.onResponse(buffer, Segment.getDefaultContentType());
                        // A successful delivery resets the choke counter that onChoke increments.
                        chokeCount = 0;
                    }
                } finally {
                    // The callback is cleared even if onResponse throws, so it is not answered a
                    // second time by a later timeout or failure.
                    pendingCallback = null;
                }
            }
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.onPieceReceived(peerId, pieceSegId, newBuffer.array());
                    }
                }
            }

        } else {
            Logger.e("expectedSize %d not equal to totalSize %d!", pieceSize, totalSize);
            if (pendingCallback != null) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                pendingCallback.onFailure(pieceSegId);
                pendingCallback = null;
            }
        }
        pieceBuffers.clear();
        downloading = false;
    }

    /**
     * Queues the request only while an ack is awaited and others are already queued; otherwise it
     * goes straight to the listener with its segment id and urgency. Queued entries keep only the
     * sequence number and are later dispatched with a null segment id and urgent false.
     */
    private void handleRequest(JSONObject dictionary) {
        boolean urgent = dictionary.getBooleanValue(KEY_URGENT);
        String segId = dictionary.getString(KEY_SEG_ID);
        long sn = dictionary.getLongValue(KEY_SN);
        if (waitingForAck && requestQueue.size() > 0) {
            Logger.d("rcvdReqQueue push %d", sn);
            if (urgent) {
                requestQueue.addLast(sn);
            } else {
                requestQueue.addFirst(sn);
            }
        }
        else {
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.requestPieceFromPeer(peerId, segId, sn, urgent);
                    }
                }
            }
        }
    }

    public long getPieceSn() {
        return pieceSn;
    }

    /**
     * Number of chunks received so far for the piece being downloaded.
     */
    public int getBufferedCount() {
        return pieceBuffers.size();
    }

    /**
     * Copies the received chunks through duplicates, so their own positions do not move, into a
     * buffer sized at 64 KiB per chunk, then trims it to the bytes written. With chunks of 65536
     * and 1000 bytes, 131072 bytes are allocated and 66536 returned.
     */
    public byte[] getBufferedBytes() {
        ByteBuffer newBuffer = ByteBuffer.allocate(pieceBuffers.size() * 64 * 1024);
        for (int i=0; i<pieceBuffers.size(); i++) {
            ByteBuffer buffer = pieceBuffers.get(i);
            newBuffer.put(buffer.duplicate());
        }
        newBuffer.flip();
        return Arrays.copyOf(newBuffer.array(), newBuffer.limit());
    }

    public void setListener(TrafficCounter listener) {
        this.listener = listener;
    }

    // RtcPeerListener

    @Override
    public void forwardSignal(JSONObject message) {
        // Signalling produced by the WebRTC layer goes out through the PeerCallback, tagged with
        // this peer's id.
        callback.onSignal(peerId, message);
    }

    @Override
    public void onOpen(String channelId) {
        Logger.i("simplechannel open");
        // Cancelling the connect timer stops onConnectTimeout from reporting a failure for a
        // channel that did open; the opened flag makes the open report happen only once.
        openTimer.cancel();
        if (!opened) {
            callback.onDataChannelOpen(peerId);
            opened = true;
        }
    }

    @Override
    public void onClosed(String channelId) {
        Logger.i("simplechannel closed");
        callback.onDataChannelClose(peerId);
    }

    @Override
    public void onFailed(String channelId) {
        Logger.i("simplechannel failed");
        callback.onDataChannelFail(peerId);
    }

    @Override
    public void onPieceData(ByteBuffer buffer) {
        // Each binary message is one chunk of the piece announced by the last PIECE header.
        pieceBuffers.add(buffer);

        remainingPieces--;
        if (remainingPieces == 0) {
            assemblePiece();
            // The ack echoes the header's sequence number, segment and size, and it is sent even
            // when assemblePiece found a size mismatch; the sender uses it to serve its next
            // queued request and to record the upload.
            JSONObject ack = new JSONObject();
            ack.put(KEY_EVENT, TYPE_PIECE_ACK);
            ack.put(KEY_SN, pieceSn);
            ack.put(KEY_SEG_ID, pieceSegId);
            ack.put(KEY_SIZE, pieceSize);
            sendJson(ack);
        }
    }

    @Override
    public void handleEvent(JSONObject dictionary) {
        // Incoming control messages are routed by their event name; any other name is logged.
        String event = dictionary.getString(KEY_EVENT);
        if (event.equals(PeerConnection.TYPE_BITFIELD)) {
            JSONArray field = dictionary.getJSONArray(KEY_FIELD);
            callback.onBitField(peerId, field);
        } else if (event.equals(TYPE_REQUEST)) {
            handleRequest(dictionary);
        } else if (event.equals(TYPE_PIECE_NOT_FOUND)) {
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = dictionary.getString(KEY_SEG_ID);
            long sn = dictionary.getLongValue(KEY_SN);
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.onPieceNotFound(peerId, segId, sn);
                    }
                }
            }
            // Only a not-found for our own pending segment fails the callback; a not-found sent by
            // pollRequest carries no segment id, so then only the listener is told.
            if (pendingCallback != null && segId != null && segId.equals(currentSegId)) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                pendingCallback.onFailure(segId);
                pendingCallback = null;
            }
            downloading = false;
        } else if (event.equals(TYPE_PIECE)) {
            String segId = dictionary.getString(KEY_SEG_ID);
            long sn = dictionary.getLongValue(KEY_SN);
            int level = dictionary.getIntValue(KEY_LEVEL);
            int size = dictionary.getIntValue(KEY_SIZE);
            remainingPieces = dictionary.getIntValue(KEY_ATTACHMENTS);

            // A fresh list replaces any chunks left over from an earlier piece that never
            // completed.
            pieceBuffers = new ArrayList<ByteBuffer>();
            pieceSegId = segId;
            pieceSn = sn;
            pieceSize = size;
        } else if (event.equals(TYPE_PIECE_ACK)) {
            Logger.d("Receive DC_PIECE_ACK");
            // The ack means the peer finished receiving what we sent, so the next deferred request
            // is dispatched before the upload is recorded.
            dispatchNextRequest();
            String segId = dictionary.getString(KEY_SEG_ID);
            long sn = dictionary.getLongValue(KEY_SN);
            long size = dictionary.getLongValue(KEY_SIZE);
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.recordP2pUpload(peerId, segId, sn, size);
                    }
                }
            }
        } else if (event.equals(TYPE_HAVE)) {
            long sn = dictionary.getLongValue(KEY_SN);
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.onPeerHaveSn(peerId, sn);
                    }
                }
            }
        } else if (event.equals(TYPE_LOST)) {
            long sn = dictionary.getLongValue(KEY_SN);
            if (listener != null) {
                synchronized (listener) {
                    if (listener != null) {
                        listener.onPeerLostSn(peerId, sn);
                    }
                }
            }
        } else if (event.equals(TYPE_CLOSE)) {
            Logger.d("Receive DC_CLOSE");
        } else if (event.equals(TYPE_CHOKE) || event.equals(TYPE_UNCHOKE)) {
            // choke messages from the remote peer are ignored
        } else {
            Logger.w("unknown dc event");
            Logger.d(dictionary);
        }
    }

    /**
     * Stores the callback and segment, sends an urgent REQUEST, and replaces any running timeout
     * timer, so only the latest request can time out. The timeout is in milliseconds, as
     * Timer.schedule takes it.
     */
    public void requestPiece(String segId, long sn, SegmentLoaderCallback callback, long timeout) {
        pendingCallback = callback;
        currentSegId = segId;
        downloading = true;
        JSONObject dictionary = new JSONObject();
        dictionary.put(KEY_EVENT, TYPE_REQUEST);
        dictionary.put(KEY_SN, sn);
        dictionary.put(KEY_SEG_ID, segId);
        dictionary.put(KEY_URGENT, true);
        sendJson(dictionary);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onPieceTimeout();
            }
        }, timeout);
    }

    /**
     * A peer can take a new request only once its channel has opened, no download is in flight,
     * and it is not choked.
     */
    public boolean isReady() {
        return opened && !downloading && !choked;
    }

    public void close() {
        // CLOSE is sent before teardown because sendJson needs a connected channel.
        JSONObject dictionary = new JSONObject();
        dictionary.put(KEY_EVENT, TYPE_CLOSE);
        sendJson(dictionary);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        openTimer.cancel();
        // opened is reset only when the channel was still connected at close time.
        if (dataChannel != null && dataChannel.isConnected()) {
            dataChannel.close();
            opened = false;
        }
    }

    /**
     * Only the connect timer is cancelled here; the channel and the timeout timer are left alone.
     */
    public void dispose() {
        openTimer.cancel();
        Logger.i("datachannel disposed");
    }

    public void sendControl(JSONObject data) {
        // Hands a signalling message relayed from the signaling server to the RTC peer.
        dataChannel.handleSignalingMessage(data);
    }

    public void onBitfield(JSONArray field) {
        // The bitfield replaces the whole known set rather than merging into it.
        peerHaveSet.clear();
        for (int i=0; i<field.size(); i++) {
            peerHaveSet.add(field.getLong(i));
        }
    }

    public void markHave(Long sn) {
        if (sn != null) {
            peerHaveSet.add(sn);
            // In bitmap mode only a sliding window of 60 is kept: marking 100 removes 40, while
            // marking 60 or less removes nothing because the difference is not above 0.
            if (bitmapMode) {
                Long element = sn - 60L;
                if (element > 0) {
                    peerHaveSet.remove(element);
                    Logger.d("datachannel bitmap remove " + element);
                }
            }
        }
    }

    public void unmarkHave(Long sn) {
        if (sn != null) {
            peerHaveSet.remove(sn);
        }
    }

    public boolean hasPiece(Long sn) {
        return peerHaveSet.contains(sn);
    }

    public void sendBitfield(Set<Long> field) {
        // The set is copied into a list so that it can be sent as a JSON array of sequence
        // numbers.
        JSONArray sns = new JSONArray(new ArrayList<Long>(field));
        JSONObject dictionary = new JSONObject();
        dictionary.put(KEY_EVENT, TYPE_BITFIELD);
        dictionary.put(KEY_FIELD, sns);
        sendJson(dictionary);
    }

    public void sendHave(long sn) {
        JSONObject dictionary = new JSONObject();
        dictionary.put(KEY_EVENT, TYPE_HAVE);
        dictionary.put(KEY_SN, sn);
        sendJson(dictionary);
    }

    public void sendLost(long sn) {
        JSONObject dictionary = new JSONObject();
        dictionary.put(KEY_EVENT, TYPE_LOST);
        dictionary.put(KEY_SN, sn);
        sendJson(dictionary);
    }

    public void sendPieceNotFound(String segId, long sn) {
        JSONObject dictionary = new JSONObject();
        dictionary.put(KEY_EVENT, TYPE_PIECE_NOT_FOUND);
        dictionary.put(KEY_SN, sn);
        // The segment id is left out when null, as in the replies sent by pollRequest.
        if (segId != null) {
            dictionary.put(KEY_SEG_ID, segId);
        }
        sendJson(dictionary);
    }

    public void sendSegment(Segment segment) {
        waitingForAck = true;
        byte[] data = segment.getBuffer();
        int size = data.length;
        int pieceCount;
        // The chunk count is the ceiling of size / 65536: 150000 bytes gives 2 + 1 = 3 chunks, and
        // 131072 bytes gives exactly 2.
        if (size % 65536 == 0) {
            pieceCount = size / 65536;
        } else {
            pieceCount = size / 65536 + 1;
        }
        JSONObject header = new JSONObject();
        header.put(KEY_EVENT, TYPE_PIECE);
        header.put(KEY_ATTACHMENTS, pieceCount);
        header.put(KEY_SEG_ID, segment.getSegId());
        header.put(KEY_SN, segment.getSN());
        header.put(KEY_LEVEL, segment.getLevel());
        header.put(KEY_SIZE, size);
        // The chunks are sent only if the header went out, so the receiver learns the chunk count
        // before any binary data arrives.
        boolean ok = sendJson(header);
        if (ok) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            List<ByteBuffer> pieces = new ArrayList<>(pieceCount);
            while (buffer.hasRemaining()) {
                byte[] tmp;
                // Full 64 KiB slices are cut until fewer bytes remain, and the last slice takes
                // just what is left.
                if (buffer.remaining() >= 65536) {
                    tmp = new byte[65536];
                    buffer.get(tmp);
                } else {
                    tmp = new byte[buffer.remaining()];
                    buffer.get(tmp);

                }
                ByteBuffer piece = ByteBuffer.wrap(tmp);
                pieces.add(piece);
            }

            for (int i=0; i<pieces.size(); i++) {
                ByteBuffer piece = pieces.get(i);
                // Connectivity is checked before each chunk; a failed send is only logged, and the
                // loop moves on to the next chunk.
                if (dataChannel != null && dataChannel.isConnected()) {
                    boolean sent = dataChannel.sendBinaryMessage(piece);
                    if (!sent) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }
        }
    }

    /**
     * Unlike requestPiece this sends no segment id, keeps no callback and starts no timeout; it
     * only marks the connection busy.
     */
    public void sendRequest(long sn, boolean urgent) {
        downloading = true;
        JSONObject header = new JSONObject();
        header.put(KEY_EVENT, TYPE_REQUEST);
        header.put(KEY_SN, sn);
        header.put(KEY_URGENT, urgent);
        sendJson(header);
    }

    @Override
    public void onChoke() {
        chokeCount++;
        if (chokeCount >= 10) {
            choked = true;
            Logger.w("Choke peer " + peerId);
        }
    }
}
