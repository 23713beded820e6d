package org.brirotix.volteims;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the program in its host stand-in, as the README's start does, one host per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    FrameworkHost host;

    @Before
    public void startHost() throws Exception {
        host = new FrameworkHost();
    }

    @After
    public void closeHost() {
        host.close();
    }

    void run(String... commands) {
        for (String command : commands) {
            host.exec(command);
        }
    }

    /** Each expected line must come after the one expected before it. */
    void expect(String text) {
        assertTrue("expected: " + text, host.waitFor(text, 8000));
    }
}
