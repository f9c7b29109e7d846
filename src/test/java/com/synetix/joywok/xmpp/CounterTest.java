package com.synetix.joywok.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CounterTest {
    @Test
    public void postedCountsAddUpOnTheMainLooper() {
        long recv = Counter.getRecvCount(), sent = Counter.getSentCount();
        Counter.postRecvCount(3);
        Counter.postRecvCount(4);
        Counter.postSentCount(5);
        assertEquals(recv, Counter.getRecvCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recv + 7, Counter.getRecvCount());
        assertEquals(sent + 5, Counter.getSentCount());
    }
}
