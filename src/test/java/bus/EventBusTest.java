/*
 * Registers the test object on the application's shared event bus and posts one MonitorResetEvent
 * to see which thread each subscriber runs on. The main-ordered handler runs when the main looper
 * is idled. The background handler releases a latch that the test waits on, since it runs on
 * another thread.
 */
package bus;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdator.app.VPNApplicationImpl;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.events.MonitorResetEvent;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class EventBusTest {
    Thread mainOrdered;
    Thread background;
    /**
     * Released by onBackground, so the test can wait for a delivery that happens off the test
     * thread.
     */
    final CountDownLatch delivered = new CountDownLatch(1);

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMain(final MonitorResetEvent e) {
        mainOrdered = Thread.currentThread();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBackground(final MonitorResetEvent e) {
        background = Thread.currentThread();
        delivered.countDown();
    }

    @Test
    public void deliversOnTheMainThreadAndInTheBackground() throws Exception {
        VPNApplicationImpl.eventBus.register(this);
        VPNApplicationImpl.eventBus.post(new MonitorResetEvent(null));
        // MAIN_ORDERED delivery is queued on the main looper, so mainOrdered stays null until this
        // idle drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), mainOrdered);
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), background);
    }
}
