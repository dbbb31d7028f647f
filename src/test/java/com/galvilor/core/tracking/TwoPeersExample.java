package com.galvilor.core.tracking;

import com.galvilor.core.segment.Segment;
import com.galvilor.sdk.P2pConfig;

import app.signal.SignalRelay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: peer A plays a VOD playlist from a local origin, then peer B connects to A
 * and plays it too, a segment a second, getting part of it from A. Run with
 * mvn -B test -Dtest=TwoPeersExample
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPeersExample {

    @Test
    public void run() throws Exception {
        try (LocalOrigin origin = new LocalOrigin(10, 100 * 1024)) {
            // Port 0 picks a free port; getPort gives the bound one only after startAndWait.
            SignalRelay relay = new SignalRelay(0);
            relay.startAndWait();
            P2pConfig config = new P2pConfig();
            config.setWsSignalerAddr("ws://127.0.0.1:" + relay.getPort());

            Viewer a = new Viewer("A", origin, config);
            // A loads every segment before B starts, so each one is already on A when B asks for
            // it.
            for (Segment segment : a.segments()) {
                a.play(segment);
            }
            Viewer b = new Viewer("B", origin, config);
            b.tracker.connect("A");
            // B plays only after its tracker lists A, or after 10 s.
            Viewer.await(() -> b.peers.size() == 1);
            for (Segment segment : b.segments()) {
                b.play(segment);
                System.out.printf("B played segment %d (%d bytes): %s%n", segment.getSN(), segment.getBuffer().length, b);
                Thread.sleep(1000);
            }
            System.out.println("A: " + a);
            System.out.println("B: " + b);
            b.tracker.destroy();
            a.tracker.destroy();
            relay.stop();
        }
    }
}
