package com.drasatia.mylinx.services

/**
 * Collection of job service IDs used in the app
 */

//***** Job Services IDs *****
const val DATA_UPLOAD_JOB_ID = 0
/**
 * Each ID must be unique; scheduling a job with an ID already in use replaces the pending job.
 */
const val BT_DATA_READ_JOB_ID = 1
const val CONDUCTOR_STARTER_JOB_ID = 2
