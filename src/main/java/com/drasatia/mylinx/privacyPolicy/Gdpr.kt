package com.drasatia.mylinx.privacyPolicy

/**
 * Returns true if the input country requires GDPR compliance.
 *
 * @param countryCode the country code to check.
 */
fun requiresCompliance(countryCode: String): Boolean {
    // The match is exact and case sensitive, so "de" or an empty string returns false.
    return when (countryCode) {
        "DE" -> true
        "ES" -> true
        "EU" -> true
        "FR" -> true
        "IE" -> true
        "NE" -> true
        "SE" -> true
        "UK" -> true
        else -> false
    }
}
