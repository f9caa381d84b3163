package androidx.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {

    @Before
    public void freshSession() throws Exception {
        StandInServer.up();
        ApplicationActivity.session = null;
        ApplicationActivity.runtime = null;
    }

    @Test
    public void opensTheSiteWithItsDelegates() {
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        Device.until(() -> "https://streaming-site.example".equals(ApplicationActivity.pendingUrl));
        assertSame(activity.sessionPrompts, ApplicationActivity.session.getPromptDelegate());
        assertNotNull(ApplicationActivity.session.getNavigationDelegate());
        assertNotNull(ApplicationActivity.session.getMediaSessionDelegate());
        Device.until(() -> activity.lastResponseCode == 200);
    }
}
