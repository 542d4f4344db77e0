package net.ej3.apps;

import net.ej3.apps.nightalarmclock.ActMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launch() {
        ActMain a = Robolectric.buildActivity(ActMain.class).setup().get();
        System.out.println("OK " + a.findViewById(net.ej3.nightalarmclock.R.id.imgClock).getWidth());
    }
}
