package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengFeedback;
import com.mobclick.android.a;
import com.mobclick.android.d;
import com.mobclick.android.n;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceHandlersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messageSenderSendsEachTypeToItsOwnCall() throws Exception {
        MobclickAgent agent = MobclickAgent.aL();
        new MessageSender(context, new JSONObject()).run();
        assertNull(agent.a);
        assertNull(agent.b);
        assertNull(agent.c);

        JSONObject update = new JSONObject().put("type", "update");
        JSONObject config = new JSONObject().put("type", "online_config");
        JSONObject event = new JSONObject().put("type", "event");
        new MessageSender(context, update).run();
        new MessageSender(context, config).run();
        new MessageSender(context, event).run();
        assertSame(update, agent.a);
        assertSame(config, agent.b);
        assertSame(event, agent.c);
        assertSame(context, agent.context);
    }

    @Test
    public void feedbackSubmitHandsOnTheChoicesAndTextAndCloses() {
        UmengFeedback screen = Robolectric.buildActivity(UmengFeedback.class).setup().get();
        UmengFeedback.a(screen).setSelection(2);
        UmengFeedback.b(screen).setSelection(1);
        UmengFeedback.c(screen).setText("too hard");

        new FeedbackSubmitListener(screen).onClick(null);
        assertArrayEquals(new Object[] {2, 1, "too hard"}, UmengFeedback.aM().feedback);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateCheckTakesItsBranches() throws Exception {
        a request = new a(context, "", "", "", "", "");
        runThread(new UpdateCheckThread(request));
        assertEquals(Boolean.TRUE, request.flag);

        request = new a(context, "", "", "", "", "");
        request.state = d.iC;
        runThread(new UpdateCheckThread(request));
        assertNull(request.flag);
        request.ready = true;
        runThread(new UpdateCheckThread(request));
        assertEquals(Boolean.FALSE, request.flag);
    }

    @Test
    public void installAndRetryCallTheServiceWithWhatTheyHold() {
        File apk = new File("update.apk");
        new InstallClickListener(context, apk).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertSame(context, MobclickAgent.installContext);
        assertSame(apk, MobclickAgent.installFile);

        new RetryClickListener(context, "title", "body").onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new Object[] {context, "title", n.A(context), n.B(context), "", "body"},
                a.lastRun.handed);
    }

    private static void runThread(Thread thread) throws InterruptedException {
        thread.start();
        thread.join();
    }
}
