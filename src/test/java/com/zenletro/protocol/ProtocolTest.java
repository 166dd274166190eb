package com.zenletro.protocol;

import static org.junit.Assert.*;

import com.zenletro.model.ECGBlock;
import com.zenletro.protocol.parser.MagitorMonitorDataParser;
import com.zenletro.utils.LockLinkedList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProtocolTest {

    @Test
    public void parsesOnly57BytePackets() {
        byte[] p = new byte[57];
        p[0] = 0x03;
        p[1] = 0x02;
        p[2] = 90;
        p[3] = (byte) 200;
        p[4] = 1;
        p[5] = 2;
        p[6] = (byte) 0xD4; // -300 = 0xFED4
        p[7] = (byte) 0xFE;
        p[8] = -3;
        for (int i = 9; i < 57; i++) p[i] = 1;
        MagitorMonitorDataParser parser = new MagitorMonitorDataParser();
        ECGBlock b = parser.BlueDateParser(p);
        assertEquals(515, b.getSeqID());
        assertArrayEquals(new int[]{200, 1, 2}, new int[]{b.getAccx(), b.getAccy(), b.getAccz()});
        int[] ecg = new int[50];
        ecg[0] = -300;
        ecg[1] = -303;
        for (int k = 2; k < 50; k++) ecg[k] = ecg[k - 1] + 1;
        assertArrayEquals(ecg, b.getECG());
        assertNull(parser.BlueDateParser(new byte[56]));
        assertNull(parser.BlueDateParser(new byte[58]));
        assertNull(parser.BlueDateParser(null));
    }

    @Test(timeout = 5000)
    public void queueIsFifoNonBlockingAndClearsWhenFull() throws Exception {
        LockLinkedList<Integer> q = new LockLinkedList<>(5, 0);
        assertNull(q.getObject());
        q.addObject(1);
        q.addObject(2);
        assertEquals(Integer.valueOf(1), q.getObject());
        assertEquals(Integer.valueOf(2), q.getObject());
        assertNull(q.getObject());
        for (int i = 0; i < 10000; i++) q.addObject(i);
        assertEquals(10000, q.size());
        q.addObject(-1);
        assertEquals(1, q.size());
        assertEquals(Integer.valueOf(-1), q.getObject());
    }

    @Test(timeout = 5000)
    public void twoWaitingReadersTakeOneItemEach() throws Exception {
        LockLinkedList<Integer> q = new LockLinkedList<>(5);
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        Thread[] readers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            readers[i] = new Thread(() -> {
                try {
                    got.add(q.getLastObject());
                } catch (Exception e) {
                    got.add(e);
                }
            });
            readers[i].start();
        }
        while (readers[0].getState() != Thread.State.TIMED_WAITING || readers[1].getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        q.addObject(1);   // wakes both: the one that finds nothing waits on
        Thread.sleep(200);
        assertEquals(List.of(1), got);
        q.addObject(2);
        readers[0].join();
        readers[1].join();
        assertEquals(List.of(1, 2), got);
    }
}
