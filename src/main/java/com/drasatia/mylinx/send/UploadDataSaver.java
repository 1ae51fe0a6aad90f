/*
 * Stages one formatted upload, together with its device ID and lastGoodRead bytes, in the local
 * database and then closes that database.
 */
package com.drasatia.mylinx.send;

import android.content.Context;

import com.drasatia.mylinx.persistence.DbUploadStagingHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;

public class UploadDataSaver
{
	public static void save( Context context, String deviceId, String json, byte[] lastGoodRead )
	{
		DbUploadStagingHelper.save( PersistenceSingleton.getInstance( context ).getWritableDatabase(), deviceId, json, lastGoodRead);
		PersistenceSingleton.getInstance( context ).closeDatabase();
	}
}
