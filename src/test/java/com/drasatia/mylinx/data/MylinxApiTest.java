package com.drasatia.mylinx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rule of the stored region code's normalising (MainActivity writes the result back). */
public class MylinxApiTest {

    @Test
    public void fixCountryCodeKeepsOfferedCodesAndNoneAndNormalisesOthers() {
        for (String offered : new String[] {"US", "AU", "CA", "IL", "NZ", "EU"}) {
            assertEquals(offered, MylinxApi.fixCountryCode(offered));
        }
        assertNull(MylinxApi.fixCountryCode(null));
        // A blank code counts as none.
        assertNull(MylinxApi.fixCountryCode(" "));
        // Trimmed and upper-cased; the result is kept even though it is not among the offered
        // codes.
        assertEquals("UK", MylinxApi.fixCountryCode(" uk"));
    }
}
