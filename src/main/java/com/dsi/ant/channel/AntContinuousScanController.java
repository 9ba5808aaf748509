package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl;
import com.dsi.ant.channel.ipc.utility.ParcelPacker;
import com.dsi.ant.channel.ipc.utility.ParcelUnpacker;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.AntMessageFromAnt;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * This class represents the continuous scan mode communication channel with a remote ANT device.
 */
public final class AntContinuousScanController implements Parcelable {
   private static final String TAG = "AntContinuousScanController";

   private static final int PARCEL_VERSION_INITIAL = 1;

   private static final int CONTINUOUS_SCAN_CHANNEL = 0;

   private IAntAdapterEventHandler mAdapterEventHandler;

   /**
    * Reused for the life of the controller; setting a new scan handler only changes where this one
    * object forwards events.
    */
   private final ChannelEventDispatcher mChannelEventDispatcher =
      new ChannelEventDispatcher();

   final Object mAdapterEventHandlerChange_Lock = new Object();

   private AdapterInfo mAdapterInfo;
   private AntChannelCommunicatorAidl[] mAntChannels;

   private AntChannelCommunicatorAidl mContinuousScanChannel;

   /**
    * Forwards channel events to the currently registered channel event handler.
    */
   public final class ChannelEventDispatcher implements IAntChannelEventHandler {
      private IAntChannelEventHandler mReceivedChannelEventHandler;

      private void setReceivedChannelEventHandler(IAntChannelEventHandler eventHandler)
      {
         mReceivedChannelEventHandler = eventHandler;
      }

      @Override
      public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
         // Reading the field once means the null check and the call use the same handler, even if
         // it is replaced or cleared in between.
         IAntChannelEventHandler eventHandler = mReceivedChannelEventHandler;
         if(eventHandler != null)
            eventHandler.onReceiveMessage(messageType, antParcel);
      }

      @Override
      public void onChannelDeath()
      {
         IAntChannelEventHandler eventHandler = mReceivedChannelEventHandler;
         if(eventHandler != null)
            eventHandler.onChannelDeath();
      }
   }

   /**
    * A creator for this continuous scan controller.
    */
   public static final Parcelable.Creator<AntContinuousScanController> CREATOR = new Parcelable.Creator<AntContinuousScanController>()
   {
      @Override
      public AntContinuousScanController createFromParcel(Parcel in)
      {
         return new AntContinuousScanController(in);
      }

      @Override
      public AntContinuousScanController[] newArray(int size)
      {
         return new AntContinuousScanController[size];
      }
   };

   /**
    * Constructor for initialization from a parcel.
    *
    * @param in the parcel to be de-serialized
    */
   private AntContinuousScanController(Parcel in)
   {
      readFromParcel(in);

      // Only the channel at CONTINUOUS_SCAN_CHANNEL is configured and used; the rest of the array
      // is only held so release() can free it.
      mContinuousScanChannel = mAntChannels[CONTINUOUS_SCAN_CHANNEL];
   }

   /**
    * Constructor
    *
    * @param antChannels       the bindings to all the ANT channels supported by the local ANT device.
    * @param adapterInfo       the adapter info associated with the given channels.
    * @param setAsBidirectional - true if the channel should be assigned as bidirectional, false
    *                          if slave only
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if an ANT Command fails.
    */
   public AntContinuousScanController(IAntChannelCommunicator antChannels[], AdapterInfo adapterInfo, boolean setAsBidirectional)
         throws RemoteException, AntCommandFailedException {
      // The array's runtime type must be AntChannelCommunicatorAidl[], or this cast throws
      // ClassCastException.
      mAntChannels = (AntChannelCommunicatorAidl[]) antChannels;
      mContinuousScanChannel = mAntChannels[CONTINUOUS_SCAN_CHANNEL];
      mAdapterInfo = adapterInfo;

      Bundle returnData = new Bundle();

      try {
         ChannelType channelType;

         if (setAsBidirectional)
            channelType = ChannelType.BIDIRECTIONAL_SLAVE;
         else
            channelType = ChannelType.SLAVE_RECEIVE_ONLY;

         // The assignment result is checked before any further configuration is sent, so a failed
         // assign stops setup and reaches the release path below.
         mContinuousScanChannel.assign(channelType,  new ExtendedAssignment(), returnData);

         checkResult(MessageFromHostType.ASSIGN_CHANNEL, returnData);

         // Get the initial settings of this channel that we will need for basic operation.
         Capabilities capabilities = mContinuousScanChannel.getCapabilities();

         LibConfig libConfig = new LibConfig();

         //Always enable ID output. It is assumed that users of this class will always be interested in knowing
         //the ID of a received broadcast
         libConfig.setEnableChannelIdOutput(true);

         // RSSI and timestamp output are requested only when the channel reports support for them.
         if (capabilities.hasRssi()) {
            libConfig.setEnableRssiOutput(true);
         }

         if (capabilities.hasRxMessageTimestamp()) {
            libConfig.setEnableRxTimestampOutput(true);
         }

         // This goes through checkResult like the other commands, so a failure here also triggers
         // the release in the catch blocks.
         if (capabilities.hasEventBuffering()) {
            // turn off by default
            setEventBuffer(EventBufferSettings.DISABLE_EVENT_BUFFER_SETTINGS);
         }

         // All output flags are gathered first and sent to the channel in a single lib config
         // command.
         mContinuousScanChannel.setLibConfig(libConfig, returnData);

         checkResult(MessageFromHostType.LIB_CONFIG, returnData);
      } catch (RemoteException e) {
         release();
         throw e;
      } catch (AntCommandFailedException e) {
         release();
         throw e;
      }
   }

   /**
    * Sets the ANT Channel ID.
    *
    * @param channelId the new channel id.
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
      Bundle returnData = new Bundle();
      mContinuousScanChannel.setId(channelId, returnData);

      checkResult(MessageFromHostType.CHANNEL_ID, returnData);
   }

   /**
    * Opens the continuous scan channel.
    *
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   public void open() throws RemoteException, AntCommandFailedException {
      Bundle returnData = new Bundle();
      mContinuousScanChannel.openRxScanMode(returnData);

      checkResult(MessageFromHostType.OPEN_RX_SCAN_MODE, returnData);
   }

   /**
    * Release the claimed ANT channels.
    */
   public void release() {
      // Releases every channel in the array, not just the scan channel. A RemoteException on one
      // channel is swallowed so the remaining channels are still released.
      for (IAntChannelCommunicator antChannel : mAntChannels) {
         try {
            antChannel.releaseChannel();
         } catch (RemoteException e) {
            // The remote ANT service has crashed.
         }
      }
   }

   /**
    * Sets the RF frequency.
    *
    * @param rfFrequency the new rf frequency.
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   public void setRfFrequency(int rfFrequency) throws RemoteException, AntCommandFailedException {
      Bundle returnData = new Bundle();
      mContinuousScanChannel.setRfFrequency(rfFrequency, returnData);

      checkResult(MessageFromHostType.CHANNEL_RF_FREQUENCY, returnData);
   }

   /**
    * Queries the general capabilities of this channel.
    *
    * @return Object providing general capabilities of this channel.
    * @throws RemoteException if the remote service has crashed.
    */
   public Capabilities getCapabilities()
         throws RemoteException {
      return mContinuousScanChannel.getCapabilities();
   }

   /**
    * Closes the continuous scan channel.
    *
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   public void close() throws RemoteException, AntCommandFailedException {
      Bundle returnData = new Bundle();
      mContinuousScanChannel.close(returnData);

      checkResult(MessageFromHostType.CLOSE_CHANNEL, returnData);
   }

   /**
    * Configures the event buffer settings for the continuous scan channel.
    *
    * @param newEventBufferSettings new event buffer settings to be used by the
    *                               continuous scan channel.
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   public void setEventBuffer(EventBufferSettings newEventBufferSettings)
         throws RemoteException, AntCommandFailedException {
      Bundle returnData = new Bundle();
      mContinuousScanChannel.setEventBuffer(newEventBufferSettings, returnData);

      checkResult(MessageFromHostType.CONFIGURE_EVENT_BUFFER, returnData);
   }

   /**
    * Requests the status of the continuous scan channel.
    *
    * @return A ChannelStatusMessage representing the status of the continuous scan channel.
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   public ChannelStatusMessage requestChannelStatus() throws RemoteException,
         AntCommandFailedException {
      // The request is for CHANNEL_STATUS, and this cast expects the created message to be a
      // ChannelStatusMessage.
      return (ChannelStatusMessage) requestMessage(MessageFromAntType.CHANNEL_STATUS);
   }

   /**
    * Removes the channel event handler for the received messages.
    */
   public void clearScanChannelEventHandler()
   {
      mContinuousScanChannel.clearChannelEventHandler();
   }

   /**
    * Registers the given channel event handler to handle received messages.
    * Passing null removes the current handler.
    *
    * @param eventHandler the handler to be registered.
    */
   public void setScanChannelEventHandler(IAntChannelEventHandler eventHandler)
   {
      // Passing null is the same as calling clearScanChannelEventHandler().
      if(eventHandler == null)
      {
         clearScanChannelEventHandler();
         return;
      }

      mChannelEventDispatcher.setReceivedChannelEventHandler(eventHandler);

      // The same dispatcher object is registered on every call; only its forwarding target changed
      // above.
      mContinuousScanChannel.setChannelEventHandler(mChannelEventDispatcher);
   }

   /**
    * Sets the adapter event handler for the continuous scan channel.
    * Passing null removes the current handler.
    *
    * @param eventHandler an object that will be called to handle the adapter's events.
    */
   public void setAdapterEventHandler(IAntAdapterEventHandler eventHandler)
   {
      if(eventHandler == null)
      {
         clearAdapterEventHandler();
         return;
      }

      mAdapterEventHandler = eventHandler;

      // The handler is passed straight to the channel, not through a dispatcher. The field keeps a
      // reference so it can be reset on clear.
      mContinuousScanChannel.setAdapterEventHandler(eventHandler);
   }

   /**
    * Removes the adapter event handler
    */
   public void clearAdapterEventHandler()
   {
      // The handler is removed from the channel before the stored reference is dropped.
      mContinuousScanChannel.clearAdapterEventHandler();

      mAdapterEventHandler = null;
   }

   /**
    * Check the result of the ANT Command and throw an exception if it failed.
    *
    * @param messageType type of ANT message that was sent
    * @param returnData  the return data from the service containing the result.
    * @throws AntCommandFailedException if the return data indicates an error.
    * @throws DeadObjectException       the channel no longer exists
    */
   private void checkResult(MessageFromHostType messageType, Bundle returnData)
         throws DeadObjectException, AntCommandFailedException {
      // Success is checked first. A failure on a channel that no longer exists releases every
      // claimed channel and surfaces as DeadObjectException, a RemoteException. Any other failure
      // becomes AntCommandFailedException for the given command type.
      ServiceResult result = ServiceResult.readFrom(returnData);

      if (result.isSuccess()) {
         return;
      }

      // If the channel no longer exists we should then release.
      if (!result.channelExists()) {
         release();
         throw new DeadObjectException();
      }

      throw new AntCommandFailedException(messageType, result);
   }

   /**
    * Requests an ANT message.
    *
    * @param messageType the ANT Message to request.
    * @return the received ANT message.
    * @throws RemoteException           if the remote service has crashed.
    * @throws AntCommandFailedException if the ANT Command fails.
    */
   private AntMessageFromAnt requestMessage(MessageFromAntType messageType)
         throws RemoteException, AntCommandFailedException {
      Bundle returnData = new Bundle();
      // The result is checked before the returned parcel is turned into a message, so a failed
      // request throws instead of producing a message.
      AntMessageParcel antMessage = mContinuousScanChannel.requestMessage(messageType, returnData);
      checkResult(MessageFromHostType.REQUEST_MESSAGE, returnData);

      return AntMessageFromAnt.createAntMessage(antMessage);
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Each section is wrapped in its own packer inside an outer one. readFromParcel opens
      // unpackers with the same nesting and order, so any field added, removed or reordered here
      // must change there too.
      ParcelPacker parcelOutputPacker = new ParcelPacker(out);

      // The version is written first, inside the outer packer, ahead of both sections.
      out.writeInt(PARCEL_VERSION_INITIAL);

      ParcelPacker adapterInfoPacker = new ParcelPacker(out);
      out.writeParcelable(mAdapterInfo, flags);
      adapterInfoPacker.finish();

      ParcelPacker antChannelsPacker = new ParcelPacker(out);
      out.writeParcelableArray(mAntChannels, flags);
      antChannelsPacker.finish();

      parcelOutputPacker.finish();
   }

   public void readFromParcel(Parcel source) {
      // A null parcel leaves every field unset.
      if (source == null)
         return;

      // Sections are read in exactly the order writeToParcel wrote them: version, adapter info,
      // channels.
      ParcelUnpacker parcelInputUnpacker = new ParcelUnpacker(source);

      int version = source.readInt();

      ParcelUnpacker adapterInfoUnpacker = new ParcelUnpacker(source);
      // The class loaders of the stored types are passed so the parceled objects can be
      // re-created.
      mAdapterInfo = source.readParcelable(AdapterInfo.class.getClassLoader());
      adapterInfoUnpacker.finish();

      ParcelUnpacker antChannelsUnpacker = new ParcelUnpacker(source);
      Parcelable[] antChannels = source.readParcelableArray(AntChannelCommunicatorAidl.class.getClassLoader());
      mAntChannels = Arrays.copyOf(antChannels, antChannels.length, AntChannelCommunicatorAidl[].class);
      antChannelsUnpacker.finish();

      parcelInputUnpacker.finish();
   }

   @Override
   public int describeContents() {
      // Nothing to describe
      return 0;
   }
}
