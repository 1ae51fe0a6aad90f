package com.drasatia.mylinx.data;

import android.content.Context;

import com.drasatia.mylinx.R;

import java.util.Locale;

/**
 * The server's addresses and API header, read from the settings that ship with the app
 * (the api_* strings), and the normalising of the stored region code.
 */
public class MylinxApi {

    /**
     * The dealer lookup URL: a format with one %s for the URL-encoded dealer e-mail.
     */
    public static String getDealerURL(Context context) {
        // The two strings are joined as they are, so the slash between them must be in one of
        // them.
        return context.getString(R.string.api_server_url) + context.getString(R.string.api_dealer_path);
    }

    public static String getDataUploadURL(Context context) {
        return context.getString(R.string.api_server_url) + context.getString(R.string.api_upload_path);
    }

    public static String getHeaderKey(Context context) {
        return context.getString(R.string.api_header_key);
    }

    public static String getHeaderValue(Context context) {
        return context.getString(R.string.api_header_value);
    }

    /**
     * Region codes are matched exactly (Gdpr.requiresCompliance), so a stored code is trimmed and
     * upper-cased; a blank code counts as none. Null stays null, so the region is still asked for.
     */
    public static String fixCountryCode(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        // For example, " gb " becomes "GB"; Locale.ROOT keeps the upper-casing the same in every
        // locale.
        String fixed = countryCode.trim().toUpperCase(Locale.ROOT);
        return fixed.isEmpty() ? null : fixed;
    }
}
