package com.taldalin.hybrid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.activity.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void freshInstallGoesToSetUp() {
        Robolectric.buildActivity(PreludeActivity.class).setup();
        Intent next = AppHarness.nextStarted(10000);
        assertEquals(SetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("-1", next.getStringExtra("SCREEN_ORIENTATION"));
    }
}
