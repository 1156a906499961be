package com.syvevel.boxstream;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher under Robolectric on the folder named by
 * -Dboxstream.dropbox, and prints what BoxStream lists there, row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBoxStream {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(new File(System.getProperty("boxstream.dropbox", ".")));
        BoxStream boxStream = host.start();
        for (String row : AppHost.rows(boxStream))
            System.out.println(row);
        host.stop();
    }
}
