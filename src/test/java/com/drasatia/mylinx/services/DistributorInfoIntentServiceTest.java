/*
 * Runs the dealer lookup the way Android runs a started service and reads back the dealer code it
 * stores in the default shared preferences. Each lookup starts the service with the intent that
 * startActionLookup recorded, then waits up to 10 seconds for the service to stop itself. A known
 * email stores its code. An unknown email, a server expecting another key and no server at all
 * each leave the preference unset.
 */
package com.drasatia.mylinx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.drasatia.mylinx.R;
import com.drasatia.stubs.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The dealer lookup against the server stand-in and its dealer list (stubs/dealers.json). */
@RunWith(RobolectricTestRunner.class)
public class DistributorInfoIntentServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final File DEALERS = new File("stubs/dealers.json");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the lookup as Android runs the started service, and returns the stored dealer code. */
    private String lookUp(String email) throws Exception {
        DistributorInfoIntentService.startActionLookup(app, email);
        // The intent that startActionLookup handed to startService, taken from the shadow's record
        // and replayed below.
        Intent started = shadowOf(app).getNextStartedService();
        DistributorInfoIntentService service =
                Robolectric.buildService(DistributorInfoIntentService.class, started).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("lookup did not finish", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Null when the lookup stored no code.
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_key_distributor_id), null);
    }

    @Test
    public void knownDealerEmailStoresItsCode() throws Exception {
        ServerStandIn server = ServerStandIn.start(app, DEALERS, tmp.getRoot());
        try {
            assertEquals("D-1001", lookUp("dealer@example.com"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unknownEmailWrongHeaderAndNoServerStoreNoCode() throws Exception {
        ServerStandIn server = ServerStandIn.start(app, DEALERS, tmp.getRoot());
        try {
            assertNull(lookUp("nobody@example.com"));
        } finally {
            server.stop();
        }
        // The server expects a different key from the one the app sends, so even a known email
        // gets no code.
        server = new ServerStandIn(app, "another-key", DEALERS, tmp.getRoot());
        try {
            assertNull(lookUp("dealer@example.com"));
        } finally {
            server.stop();
        }
        // No server is running, so the request fails and nothing is stored.
        assertNull(lookUp("dealer@example.com"));
    }
}
