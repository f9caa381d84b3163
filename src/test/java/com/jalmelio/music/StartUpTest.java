package com.jalmelio.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.components.ApplicationActivity;

import com.jalmelio.music.offline.DownloadsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void serverBackUp() throws Exception {
        StandInServer.up();
    }

    static Intent launch() {
        Device.online();
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        Device.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void siteUpOpensTheWebPlayer() throws Exception {
        StandInServer.up();
        assertEquals(ApplicationActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void siteUnreachableOpensDownloads() {
        StandInServer.down();
        assertEquals(DownloadsActivity.class.getName(), launch().getComponent().getClassName());
    }
}
