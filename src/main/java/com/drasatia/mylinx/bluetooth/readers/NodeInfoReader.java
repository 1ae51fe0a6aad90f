/*
 * Reads the node list from a Bluetooth node-info service, one node at a time. Fully valid nodes go
 * into nodesInfo, and every node read goes into displayNodesInfo, which is saved through the
 * context for display. A read first takes the service monitor's lock by id, retrying each second
 * while the state stays READING, then reads the node count and walks the indices from zero. For
 * each index it writes a node index request, polls a confirm characteristic until it echoes that
 * index, then reads five characteristics in a fixed chain before moving on. Any failed step,
 * invalid value or confirm timeout fails the whole read, and readFinished releases the lock on
 * every outcome.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;
import android.os.CountDownTimer;

import com.drasatia.mylinx.bluetooth.services.NodeInfoServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.values.BTValueString;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt8;
import com.drasatia.mylinx.bluetooth.values.NodeInfo;
import com.drasatia.mylinx.display.DisplayNodeInfo;
import com.drasatia.mylinx.display.DisplayNodesInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

//-------------------------------------------------------------------------------------

public class NodeInfoReader extends LinxReader
{

   private static final String TAG = NodeInfoReader.class.getSimpleName();

   /**
    * The confirm wait lasts 2000 ms with a tick every 200 ms, so roughly ten confirm reads can be
    * started, one at a time, before the read fails.
    */
   private static final long CONFIRM_TIMEOUT_PERIOD = 2000;
   private static final long CONFIRM_TIMEOUT_TICK   = 200;
   /**
    * Delay before a failed tryLock is attempted again.
    */
   private static final long LOCK_RETRY_INTERVAL_MS = 1000;

   /**
    * Both action strings are passed to the LinxReader constructor, the finished action first and
    * then the state-changed action.
    */
   public static final String BROADCAST_READ_STATE_CHANGED = "com.drasatia.mylinx.bluetooth.readers.NodeInfoReader.BROADCAST_READ_STATE_CHANGED";
   public static final String BROADCAST_READ_FINISHED      = "com.drasatia.mylinx.bluetooth.readers.NodeInfoReader.BROADCAST_READ_FINISHED";

   //---------------------------------------------------------------

   public DisplayNodesInfo     displayNodesInfo     = null;
   /**
    * Set while waiting for one index's confirm, and nulled when the confirm matches or the wait
    * times out; replies compare against it to tell whether their own timer is still current.
    */
   private CountDownTimer      mConfirmationTimer   = null;
   private NodeInfoServiceMonitor  mNodeInfoServiceMonitor;
   /**
    * Taken from the device at the start of each read; node indices run from 0 to mNodeCount - 1.
    */
   private int                 mNodeCount           = 0;
   /**
    * Holds only nodes whose five values were all valid, in index order; cleared at the start of
    * each read and by clearSavedData, and set to null by shutdown.
    */
   public List<NodeInfo>       nodesInfo            = new ArrayList<>();
   /**
    * The same id is used for tryLock and unLock, so it must stay fixed for the reader's life.
    */
   private final int           mLockId;
   private CountDownTimer      mLockTimer;
   /**
    * True while a confirm read is in flight, so timer ticks do not start a second one before the
    * first callback returns; that callback clears it whatever the outcome.
    */
   private boolean             mReadingNodeIndexConfirm = false;

   //---------------------------------------------------------------

   public NodeInfoReader(Context context, int lockId, NodeInfoServiceMonitor nodeInfoServiceMonitor)
   {
      super(BROADCAST_READ_FINISHED, BROADCAST_READ_STATE_CHANGED, context);

      mLockId = lockId;
      mNodeInfoServiceMonitor = nodeInfoServiceMonitor;

      // Created once per reader; later reads reuse it, first marking it old and then clearing it,
      // rather than replacing it.
      displayNodesInfo = new DisplayNodesInfo(context);

      // Becoming ready hands control to the base class, and becoming unready drops the read state
      // back to UNINITIALIZED.
      nodeInfoServiceMonitor.addReaderCallback(new ServiceMonitor.ReaderCallback()
      {
         @Override
         public void onServiceReadyStateChanged(boolean ready)
         {
            Timber.d("onServiceReadyStateChanged: " + ready);
            if (ready)
            {
               onReaderBecameReadyToRead();
            }
            else
            {
               setReadState(ReadState.UNINITIALIZED,READ_KIND_DEFAULT);
            }
         }
      });

      // Retries acquiring the lock once per interval while a read is in progress.
      mLockTimer = new CountDownTimer(LOCK_RETRY_INTERVAL_MS,1000)
      {
         @Override
         public void onTick(long millisUntilFinished)
         {
         }

         @Override
         public void onFinish()
         {
            Timber.d("onFinish: lock timer.");
            if (getReadState() == ReadState.READING) // Check it is still valid to start the read.
            {
               // A further failure inside acquireLock restarts this same timer, so retries
               // continue once a second until the lock is taken or the state leaves READING.
               acquireLock();
            }
         }
      };

   }

   //---------------------------------------------------------------

   public void readNodeInfo()
   {
      // A request made before the service is ready is queued as READ_KIND_DEFAULT instead of
      // failing, and startNextRead maps that kind back to this method.
      if (!isReadyToRead())
      {
         Timber.e("readNodeInfo: Was not ready to read.");
         queueReadRequest(READ_KIND_DEFAULT);
         return;
      }

      // Stops any pending retry from an earlier read so that only the acquireLock below can start
      // this one.
      mLockTimer.cancel();

      readStarted(READ_KIND_DEFAULT);

      // Valid nodes are dropped now, but the display data is only marked old here; it is cleared
      // only after a valid node count has been read.
      nodesInfo.clear();
      displayNodesInfo.setOld();
      acquireLock();
   }

   //---------------------------------------------------------------

   @Override
   public void clearData()
   {
      // Clearing the saved display data needs a Context, which this no-argument override cannot
      // supply.
      throw new UnsupportedOperationException("Use clearSavedData(Context context) instead.");
   }

   //---------------------------------------------------------------

   public void clearSavedData(Context context)
   {
      // Clears the in-memory list and the display data stored through the given context; it does
      // not touch the lock or any read in progress.
      nodesInfo.clear();
      displayNodesInfo.clear(context);
   }

   //---------------------------------------------------------------

   private void acquireLock()
   {
      // tryLock returns its result at once rather than waiting, so a failure is handled by the
      // retry timer.
      boolean lockState = mNodeInfoServiceMonitor.tryLock(mLockId);
      Timber.d("acquireLock: " + lockState);
      if (lockState)
      {
         startRead();
      }
      else
      {
         Timber.e("onLocked: failed to acquire lock.");
         mLockTimer.start();
      }
   }

   //---------------------------------------------------------------

   private void readCurrentNodeInfo(final int index)
   {
      readDidAdvance();
      // The five characteristics are read strictly one after another, each started from the
      // previous success callback: module type, description, serial number, software version,
      // hardware version. The first failure ends the whole read, and later indices are never
      // requested.
      mNodeInfoServiceMonitor.readModuleType(new ServiceMonitor.ReadCallback()
      {
         @Override
         public void onCharacteristicRead(String uuid, boolean success, byte[] value)
         {
            if (success)
            {
               mNodeInfoServiceMonitor.readModuleDescription(new ServiceMonitor.ReadCallback()
               {
                  @Override
                  public void onCharacteristicRead(String uuid, boolean success, byte[] value)
                  {
                     if (success)
                     {
                        mNodeInfoServiceMonitor.readSerialNumber(new ServiceMonitor.ReadCallback()
                        {
                           @Override
                           public void onCharacteristicRead(String uuid, boolean success, byte[] value)
                           {
                              if (success)
                              {
                                 mNodeInfoServiceMonitor.readSoftwareVersion(new ServiceMonitor.ReadCallback()
                                 {
                                    @Override
                                    public void onCharacteristicRead(String uuid, boolean success, byte[] value)
                                    {
                                       if (success)
                                       {
                                          mNodeInfoServiceMonitor.readHardwareVersion(new ServiceMonitor.ReadCallback()
                                          {
                                             @Override
                                             public void onCharacteristicRead(String uuid, boolean success, byte[] value)
                                             {
                                                if (success)
                                                {
                                                   Timber.d("onCharacteristicRead: Finished reading info for node " + index);

                                                   // The monitor's getters are read only after all five
                                                   // reads have succeeded for this index.
                                                   BTValueString hardwareVersion    = mNodeInfoServiceMonitor.getHardwareVersion();
                                                   BTValueString moduleDescription  = mNodeInfoServiceMonitor.getModuleDescription();
                                                   BTValueUInt8  moduleType         = mNodeInfoServiceMonitor.getModuleType();
                                                   BTValueString serialNumber       = mNodeInfoServiceMonitor.getSerialNumber();
                                                   BTValueString softwareVersion    = mNodeInfoServiceMonitor.getSoftwareVersion();

                                                   DisplayNodeInfo displayNodeInfo = new DisplayNodeInfo();

                                                   // False is passed as the middle argument for every
                                                   // field, and each value's validity flag is carried
                                                   // over unchanged.
                                                   displayNodeInfo.hardwareVersion.set(hardwareVersion.value,false,hardwareVersion.isValid);
                                                   displayNodeInfo.moduleDescription.set(moduleDescription.value,false,moduleDescription.isValid);
                                                   displayNodeInfo.moduleType.set(moduleType.value,false,moduleType.isValid);
                                                   displayNodeInfo.serialNumber.set(serialNumber.value,false,serialNumber.isValid);
                                                   displayNodeInfo.softwareVersion.set(softwareVersion.value,false,softwareVersion.isValid);

                                                   // The display entry is added before the validity
                                                   // check, so a node with an invalid value still lands
                                                   // in displayNodesInfo; that data is not saved,
                                                   // because the read then fails.
                                                   displayNodesInfo.nodes.add(displayNodeInfo);

                                                   NodeInfo nodeInfo = new NodeInfo();


                                                   // The non-short-circuit & evaluates all five
                                                   // getters, and the node counts as valid only if
                                                   // every flag is true.
                                                   boolean nodeInfoValid = mNodeInfoServiceMonitor.getHardwareVersion().isValid &
                                                                           mNodeInfoServiceMonitor.getModuleDescription().isValid &
                                                                           mNodeInfoServiceMonitor.getModuleType().isValid &
                                                                           mNodeInfoServiceMonitor.getSerialNumber().isValid &
                                                                           mNodeInfoServiceMonitor.getSoftwareVersion().isValid;

                                                   if (nodeInfoValid)
                                                   {
                                                      Timber.d("onCharacteristicRead: info for node " + index + " is valid.");

                                                      nodeInfo.hardwareVersion   = mNodeInfoServiceMonitor.getHardwareVersion().value;
                                                      nodeInfo.moduleDescription = mNodeInfoServiceMonitor.getModuleDescription().value;
                                                      nodeInfo.moduleType        = mNodeInfoServiceMonitor.getModuleType().value;
                                                      nodeInfo.serialNumber      = mNodeInfoServiceMonitor.getSerialNumber().value;
                                                      nodeInfo.softwareVersion   = mNodeInfoServiceMonitor.getSoftwareVersion().value;

                                                      nodesInfo.add(nodeInfo);

                                                      // Example: with mNodeCount 3, index 2 gives
                                                      // nextIndex 3, which is not below 3, so the display
                                                      // data is saved and the read finishes with success.
                                                      int nextIndex = index+1;
                                                      if (nextIndex < mNodeCount)
                                                      {
                                                         requestInfoForNode(nextIndex);
                                                      }
                                                      else
                                                      {
                                                         Timber.d("onCharacteristicRead: finished getting node info.");
                                                         // Saving happens only here and for a zero count, so
                                                         // a failed read never persists partly filled display
                                                         // data.
                                                         displayNodesInfo.save(mContext);
                                                         readFinished(true);
                                                      }
                                                   }
                                                   else
                                                   {
                                                      Timber.e("onCharacteristicRead: info for node " + index + " was not all valid.");
                                                      // One invalid node fails the whole read; nodes
                                                      // already added to nodesInfo from earlier indices
                                                      // stay there.
                                                      readFinished(false);
                                                   }
                                                }
                                                else
                                                {
                                                   Timber.e("onCharacteristicRead: hardware version failed.");
                                                   readFinished(false);
                                                }
                                             }
                                          });
                                       }
                                       else
                                       {
                                          Timber.e("onCharacteristicRead: software version failed.");
                                          readFinished(false);
                                       }
                                    }
                                 });
                              }
                              else
                              {
                                 Timber.e("onCharacteristicRead: serial number failed.");
                                 readFinished(false);
                              }
                           }
                        });
                     }
                     else
                     {
                        Timber.e("onCharacteristicRead: module description failed.");
                        readFinished(false);
                     }
                  }
               });
            }
            else
            {
               Timber.e("onCharacteristicRead: module type failed.");
               readFinished(false);
            }
         }
      });
   }

   //---------------------------------------------------------------

   protected void readFinished(boolean success)
   {
      // Both fields are null after shutdown, which has already released the lock, so this guard
      // skips the cancel and the unlock in that case.
      if (mLockTimer != null && mNodeInfoServiceMonitor != null)
      {
         mLockTimer.cancel();
         // The lock is released on success and failure alike, so the next read can take it again.
         mNodeInfoServiceMonitor.unLock(mLockId);
      }

      super.readFinished(success);
   }

   //---------------------------------------------------------------

   private void requestInfoForNode(final int index)
   {
      Timber.d("readNodeInfo: index: " + index);

      // The cast keeps the index's low 8 bits; the confirm value read back later is compared with
      // the int index.
      mNodeInfoServiceMonitor.writeNodeIndexRequest((byte) index, new ServiceMonitor.WriteCallback()
      {
         @Override
         public void onCharacteristicWritten(String uuid, boolean success)
         {
            if (success)
            {
               // A successful write only sends the request; the node's data is read once the
               // confirm matches.
               waitForNodeIndexConfirmation(index);
            }
            else
            {
               Timber.e("onCharacteristicWritten: Failed to write node index request, read failed");
               readFinished(false);
            }
         }
      });
   }

   //---------------------------------------------------------------

   private void startRead()
   {
      readDidAdvance();
      // The count is read first because it bounds the index loop, and each read starts over from
      // index 0.
      mNodeInfoServiceMonitor.readNodeCount(new ServiceMonitor.ReadCallback()
      {
         @Override
         public void onCharacteristicRead(String uuid, boolean success, byte[] value)
         {
            if (success)
            {
               BTValueUInt8 nodeCount = mNodeInfoServiceMonitor.getNodeCount();

               if (nodeCount.isValid)
               {
                  // A count of zero finishes the read at once, with no nodes.
                  mNodeCount = nodeCount.value;

                  //-----------------------------------

                  displayNodesInfo.clear(mContext);

                  //-----------------------------------

                  if (mNodeCount == 0)
                  {
                     // With no nodes, the cleared display data is saved as it is and the read
                     // succeeds.
                     displayNodesInfo.save(mContext);
                     readFinished(true);
                  }
                  else
                  {
                     requestInfoForNode(0);
                  }

               }
               else
               {
                  Timber.e("onCharacteristicRead: Node count invalid.");
                  // An invalid count fails the read after the lock has been taken, and
                  // readFinished releases it.
                  readFinished(false);
               }
            }
            else
            {
               Timber.e("onCharacteristicRead: Failed to read node count.");
               readFinished(false);
            }
         }
      });
   }

   //---------------------------------------------------------------

   private void waitForNodeIndexConfirmation(final int index)
   {
      // Each index gets a fresh timer stored in mConfirmationTimer; its ticks poll the confirm
      // characteristic, and onFinish fails the read if no matching reply arrived in time.
      mConfirmationTimer = new CountDownTimer(CONFIRM_TIMEOUT_PERIOD,CONFIRM_TIMEOUT_TICK)
      {
         @Override
         public void onTick(long millisUntilFinished)
         {
            // A tick that lands while a confirm read is still out is skipped rather than stacking
            // a second read.
            if (!mReadingNodeIndexConfirm)
            {
               // The timer is captured here because this inside the read callback refers to the
               // callback, not the timer.
               final CountDownTimer timer = this;
               mReadingNodeIndexConfirm = true;
               mNodeInfoServiceMonitor.readNodeIndexConfirm(new ServiceMonitor.ReadCallback()
               {
                  @Override
                  public void onCharacteristicRead(String uuid, boolean success, byte[] value)
                  {
                     if (success)
                     {
                        BTValueUInt8 nodeIndexConfirm = mNodeInfoServiceMonitor.getNodeIndexConfirm();
                        // A reply that comes after its timer has finished, and failed the read,
                        // is let go.
                        if (nodeIndexConfirm.isValid && nodeIndexConfirm.value == index && mConfirmationTimer == timer)
                        {
                           Timber.d("waitForNodeIndexConfirmation: Got the correct node index.");
                           // Cancelling stops further polling and keeps onFinish from failing the
                           // read once the node's data reads begin.
                           mConfirmationTimer.cancel();
                           mConfirmationTimer = null;

                           readCurrentNodeInfo(index);
                        }
                        else
                        {
                           // A wrong or invalid value does not fail the read; polling goes on at
                           // the next tick until the timer runs out.
                           Timber.e("onCharacteristicRead: node index read was invalid or incorrect.");
                        }
                     }
                     else
                     {
                        Timber.e("onCharacteristicRead: read of node index failed.");
                     }
                     // Cleared on every outcome, including a late reply, so the next tick can poll
                     // again.
                     mReadingNodeIndexConfirm = false;
                  }
               });
            }
         }

         @Override
         public void onFinish()
         {
            Timber.d("Timer finished.");
            // Nulled before readFinished, so a confirm reply still in flight sees a different
            // timer and is let go.
            mConfirmationTimer = null;
            readFinished(false);
         }
      }.start();
   }

   //---------------------------------------------------------------

   protected void startNextRead(int readKind)
   {
      // READ_KIND_DEFAULT is the only read kind this reader queues, as readNodeInfo does.
      switch (readKind)
      {
         case READ_KIND_DEFAULT:
            // Re-enters readNodeInfo, which queues the request again if the service is still not
            // ready.
            readNodeInfo();
            break;
      }
   }

   //---------------------------------------------------------------

   public void shutdown()
   {
      // Timers are stopped first so no tick or retry fires during teardown; then the lock is
      // released and the data is dropped.
      if (mLockTimer != null)
      {
         mLockTimer.cancel();
         mLockTimer = null;
      }

      if (mConfirmationTimer != null)
      {
         mConfirmationTimer.cancel();
         mConfirmationTimer = null;
      }

      if (mNodeInfoServiceMonitor != null)
      {
         // Releases the lock even when no read is in progress, then drops the monitor reference.
         mNodeInfoServiceMonitor.unLock(mLockId);
         mNodeInfoServiceMonitor = null;
      }

      if (nodesInfo != null)
      {
         nodesInfo.clear();
         // With the lists set to null, the reader cannot run further reads after shutdown.
         nodesInfo = null;
      }

      if (displayNodesInfo != null)
      {
         // Clears the saved display data through mContext as well, which a failed read leaves in
         // place.
         displayNodesInfo.clear(mContext);
         displayNodesInfo = null;
      }
   }
}

//-------------------------------------------------------------------------------------
