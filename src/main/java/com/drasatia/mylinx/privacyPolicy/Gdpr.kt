package com.drasatia.mylinx.privacyPolicy

/**
 * Returns true if the input country requires GDPR compliance.
 *
 * @param countryCode the country code to check.
 */
fun requiresCompliance(countryCode: String): Boolean {
    // The match is exact and case sensitive, so "de" or an empty string returns false.
    return when (countryCode) {
        // The EU member states, by their ISO 3166 codes
        "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU",
        "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK" -> true
        "EU" -> true
        "UK" -> true
        else -> false
    }
}
