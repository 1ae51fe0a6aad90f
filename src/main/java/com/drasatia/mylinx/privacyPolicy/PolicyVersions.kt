package com.drasatia.mylinx.privacyPolicy

/**
 * The privacy policy version
 */
const val PRIVACY_POLICY_VERSION = 1

/**
 * The GDPR policy version
 */
const val GDPR_POLICY_VERSION = 1
