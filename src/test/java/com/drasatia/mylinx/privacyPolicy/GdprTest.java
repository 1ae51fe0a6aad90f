/*
 * Checks GdprKt.requiresCompliance against fixed region codes: every code in the first list must
 * need compliance, and every code in the second must not. Each assertion carries the code as its
 * message, so a failure names the region.
 */
package com.drasatia.mylinx.privacyPolicy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GdprTest {

    @Test
    public void europeanRegionsNeedGdprConsentAndOthersThePolicyOnly() {
        for (String code : new String[]{"DE", "ES", "EU", "FR", "IE", "NL", "IT", "PL", "BE", "SE", "UK"}) {
            assertTrue(code, GdprKt.requiresCompliance(code));
        }
        // The lowercase form of a code from the first list is expected to fail, so the check is
        // case-sensitive, and the empty string counts as a region that needs only the policy.
        for (String code : new String[]{"US", "AU", "CA", "NZ", "NE", "de", ""}) {
            assertFalse(code, GdprKt.requiresCompliance(code));
        }
    }
}
