package de.synevia.efix_e35.mmi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.SystemHelpers;
import de.synevia.efix_e35.helpers.DataHelpers;
import de.synevia.efix_e35.helpers.MyTimer;
import de.synevia.efix_e35.remote.RemoteControlInterface;
import de.synevia.efix_e35.remote.RemoteEventInterface;
import de.synevia.log.AL;

import java.util.Arrays;

import static de.synevia.efix_e35.helpers.DataHelpers.integerToByteArray;
import static de.synevia.efix_e35.mmi.E3XCommunicationProtocol.*;
import static de.synevia.efix_e35.mmi.E3XDatagramPacketBuilder.buildEmptyPacketWithCMD;
import static de.synevia.efix_e35.mmi.E3XDatagramPacketBuilder.buildImageMetaPacket;
import static de.synevia.efix_e35.mmi.E3XDatagramPacketBuilder.buildPacketWithCmdAndPayload;
import static de.synevia.efix_e35.mmi.E3XDatagramPacketBuilder.buildRawDataPacket;
import static de.synevia.efix_e35.mmi.E3XDatagramPacketBuilder.buildRemoteControlPacket;
import static de.synevia.efix_e35.mmi.E3XStateMachine.E3XCommunicationState.*;
import static de.synevia.efix_e35.mmi.E3XStateMachine.E3XOperationMode.*;

/**
 * Only one instance exists per process, reached through getInstance, and it outlives each
 * connection. startCommunication resets its flags and starts a fresh thread. mmiImage and
 * remoteControlInterface are created once in the constructor and reused across connections.
 */
public class E3XCommunication {

    /**
     * Read Timeout 2000 ms
     */
    public static final int READ_TIMEOUT = 2000;
    /**
     * Read Timeout in ms for reading single bytes of an incomplete packet
     */
    public static final int READ_TIMEOUT_RETRY_SINGLE = 200;
    /**
     * read buffer size 32 bytes
     */
    public static final int READ_BUFFER_SIZE = 32;
    /**
     * Bitmask FF00
     */
    private static final int BITMASK_FF00 = 0xFF00;
    /**
     * Bitmask 0F
     */
    private static final int BITMASK_0F = 0x0F;
    /**
     * Bitmask FF
     */
    private static final int BITMASK_FF = 0xFF;
    /**
     * Bitmask F0
     */
    private static final int BITMASK_F0 = 0xF0;
    /**
     * Default Time in seconds to show the phone info on a fullscreen
     */
    public static final int PHONE_INFO_DEFAULT_FULLSCREEN_TIME = 5;
    /**
     * Max Time between 2 packet sends -> Hello Packet
     */
    public static final int MAX_TIME_BETWEEN_SENDS = 1000;
    /**
     * Max Time (max 10 seconds) to wait for the init procedure of the MMI to finish
     */
    public static final int MAX_TIME_FOR_INIT = 10000;
    /**
     * Max Time (max 2000 ms) to wait for a Disconnect Acknowledge from the MMI
     */
    public static final int MAX_WAIT_FOR_DISCONNECT_OK = 2000;
    /**
     * Max Time between Cyclic Update Requests to the MMI
     */
    public static final int MAX_TIME_BETWEEN_CYCLIC_UPDATE = 750;
    /**
     * Singleton Instance
     */
    private static E3XCommunication mInstance;
    /**
     * The Set RemoteEvent Interface
     */
    private RemoteEventInterface remoteEventInterface;
    /**
     * The license hash
     */
    private String hash;
    /**
     * flag if disconnect is in progress
     */
    private boolean disconnectPending;
    /**
     * flag if a disconnect was intended by the application to detect connection errors
     */
    private boolean intendedDisconnect;
    /**
     * flag if licensing request is pending
     */
    private boolean licensingPending;
    /**
     * flag if init is done
     */
    private boolean initDone = false;
    /**
     * timestamp of last sent packet
     */
    private long tsSentLastPacket;
    /**
     * flag to enable speed
     */
    private boolean enableSpeedPending;
    /**
     * flag to disable speed
     */
    private boolean disableSpeedPending;
    /**
     * flag to enable remote
     */
    private boolean enableRemotePending;
    /**
     * flag to disable remote
     */
    private boolean disableRemotePending;
    /**
     * flag to start a navigation
     */
    private boolean startNavPending;
    /**
     * flag to stop navigation
     */
    private boolean stopNavPending;
    /**
     * flag to enable icon with caller
     */
    private boolean enableIconCallPending;
    /**
     * flag to disable icon with caller
     */
    private boolean disableIconCallPending;
    /**
     * flag to enable fullscreen with caller
     */
    private boolean enableFullscreenCallPending;
    /**
     * flag to disable fullscreen with caller
     */
    private boolean disableFullscreenCallPending;
    /**
     * flag to enable icon with sms
     */
    private boolean enableIconSmsPending;
    /**
     * flag to disable icon with sms
     */
    private boolean disableIconSmsPending;
    /**
     * flag to enable fullscreen with sms
     */
    private boolean enableFullscreenSmsPending;
    /**
     * flag to disable fullscreen with sms
     */
    private boolean disableFullscreenSmsPending;
    /**
     * flag to upload a new current street image
     */
    private boolean updateCurrentStreetNamePending;
    /**
     * flag to upload a new next street image
     */
    private boolean updateNextStreetNamePending;
    /**
     * flag to upload a new turn advice image
     */
    private boolean updateVisualAdvicePending;
    /**
     * flag to upload current distance and time values
     */
    private boolean updateDistAndTimeValuesPending;
    /**
     * The pending px values for a caller name
     */
    private byte[] pendingCallerNamePXData;
    /**
     * The pending px values for a sender of an sms
     */
    private byte[] pendingSMSSenderPXData;
    /**
     * The pending px values for the arrow image
     */
    private byte[] pendingNavArrowPXData;
    /**
     * The pending px values for the current street name image
     */
    private byte[] pendingCurrentStreetNamePXData;
    /**
     * The pending px values for the next street name image
     */
    private byte[] pendingNextStreetNamePXData;
    /**
     * Flag whether the licensing check is a silent one
     */
    private boolean silentLicCheck = false;
    /**
     * Flag to block navigation packets
     */
    private boolean blockAllNavPackets = false;
    /**
     * Timestamp at the start of the communication
     */
    private long tsStartCommunication;
    /**
     * The image data for the MMI
     */
    private ImageData mmiImage;
    /**
     * The read/write instance of the Remote Control
     */
    private RemoteControlInterface remoteControlInterface;
    /**
     * Flag that shows if a phone info is currently shown as fullscreen
     */
    private boolean showingPhoneInfoFullScreen = false;
    /**
     * Timestamp for an intended disconnect
     */
    private long disconnectPendingTs;
    /**
     * Timestamp for the last Distance and turn packet that was sent to the MMI
     */
    private long tsLastDistAndTurnPacket;
    /**
     * Timestamp of the last Cyclic Update request
     */
    private long tsLastCyclicUpdate;
    /**
     * The Communication Thread
     */
    private E3XCommunicationThread mCommunicationThread;
    /**
     * Flag that indicates that a thread is running
     */
    private static boolean isThreadRunning = false;

    /**
     * Private Constructor
     */
    private E3XCommunication() {
        // init reads shared preferences through E3XApplication and resets the state machine,
        // license manager and MMI data, so the first getInstance call needs the application object
        // to exist. mmiImage and remoteControlInterface are created after init runs, and init does
        // not use them.
        init();
        mmiImage = new ImageData();
        remoteControlInterface = new RemoteControlInterface();
    }

    /**
     * Returns the single instance
     */
    public static E3XCommunication getInstance() {
        if (null == mInstance) {
            // Created on the first call and kept for the life of the process; mInstance is never
            // reset in this class.
            mInstance = new E3XCommunication();
        }
        return mInstance;
    }

    /**
     * Returns whether a communication thread is currently running!
     */
    public static boolean isThreadRunning() {
        // True from the start of a thread's run until that thread's loop exits.
        return isThreadRunning;
    }

    private void handleInvalidPacketLength(E3XDatagramPacket packet) {
        // Any reply whose length check fails aborts the exchange in progress by dropping to DRIVE
        // and IDLE. During the init chain this leaves initDone false, so a later ACK to a system
        // info request still continues into the date and license steps.
        E3XStateMachine.setOperationMode(DRIVE);
        E3XStateMachine.setCommunicationState(IDLE);
    }

    /**
     * Sets new or changed Remote Control Data for the slave to process
     *
     * @param xValue value, limited to the range -1000 to 1000
     * @param yValue value, limited to the range -1000 to 1000
     */
    public void updateRemoteControlCoordinates(int xValue, int yValue) {
        // Clamps each axis to -1000..1000 before storing it. For example, 1500 becomes 1000, -2000
        // becomes -1000 and 300 is kept. This keeps the later short cast in
        // idleInOperationModeRemote from wrapping.
        xValue = xValue >= 0 ? Math.min(1000, xValue) : Math.max(-1000, xValue);
        yValue = yValue >= 0 ? Math.min(1000, yValue) : Math.max(-1000, yValue);
        // Both values are written under the same lock the thread holds while reading them, so a
        // joystick packet never pairs a new x with an old y.
        synchronized (remoteControlInterface) {
            remoteControlInterface.setXValue(xValue);
            remoteControlInterface.setYValue(yValue);
        }
    }

    /**
     * Sets a new Image pending.
     */
    public void setNewImagePending(Bitmap bitmap, ImageType type) {
        // Each case converts the bitmap with BitmapFunctions.convert inside the mmiImage lock,
        // stores it in the buffer for its type, records the type and raises the matching flag. The
        // thread later reads that buffer under the same lock when it builds the metadata packet.
        switch (type) {
            case ARROW:
            // The destination flag shares the arrow buffer. The stored type is checked later so
            // that a CB6 reply to the flag image does not clear the visual advice flag.
            case DESTINATION_REACHED_FLAG:
                // The data is stored before the flag is raised, both under the lock. Once the
                // thread sees the flag, the buffer it then locks and reads is already the new one.
                synchronized (mmiImage) {
                    mmiImage.setNavArrowPXData(BitmapFunctions.convert(bitmap));
                    // mmiImage keeps a single type for all buffers, so a later street or phone
                    // image overwrites the type recorded here. The CB6 check in the arrow reply
                    // handler sees whichever type was stored last.
                    mmiImage.setType(type);
                    setUpdateVisualAdvicePending(true);
                }
                break;
            case CURRENT_STREET:
                synchronized (mmiImage) {
                    // Street name images are stored in any operation mode but are uploaded only
                    // from NAVI idle. cancelAllPendingNavInfos may clear the flag while the data
                    // stays, so makeAllNavInfosPending can re-arm the upload later.
                    mmiImage.setCurrentStreetNamePXData(BitmapFunctions.convert(bitmap));
                    mmiImage.setType(type);
                    setUpdateCurrentStreetNamePending(true);
                }
                break;
            case NEXT_STREET:
                synchronized (mmiImage) {
                    mmiImage.setNextStreetNamePXData(BitmapFunctions.convert(bitmap));
                    mmiImage.setType(type);
                    setUpdateNextStreetNamePending(true);
                }
                break;
            case CALL_INFO:
                synchronized (mmiImage) {
                    // In REMOTE, phone info images are dropped entirely: neither the buffer nor
                    // the flag changes. Outside REMOTE, the fullscreen enable flag only sticks
                    // once initDone is true, so an image stored during the init chain is kept but
                    // not announced.
                    if (E3XStateMachine.getOperationMode() != REMOTE) {
                        mmiImage.setCallInfoPXData(BitmapFunctions.convert(bitmap));
                        mmiImage.setType(type);
                        setEnableFullscreenCallPending(true);
                    }
                }
                break;
            case SMS_INFO:
                synchronized (mmiImage) {
                    if (E3XStateMachine.getOperationMode() != REMOTE) {
                        mmiImage.setSmsInfoPXData(BitmapFunctions.convert(bitmap));
                        mmiImage.setType(type);
                        setEnableFullscreenSmsPending(true);
                    }
                }
                break;
            // WHATSAPP_INFO has its own buffer but raises the same fullscreen SMS flag.
            // tryToPrepareSmsNameMetaPacket later decides which buffer to send, and takes the SMS
            // buffer first when both are filled.
            case WHATSAPP_INFO:
                synchronized (mmiImage) {
                    if (E3XStateMachine.getOperationMode() != REMOTE) {
                        mmiImage.setWhatsAppInfoPXData(BitmapFunctions.convert(bitmap));
                        mmiImage.setType(type);
                        setEnableFullscreenSmsPending(true);
                    }
                }
                break;
        }
    }

    private void cancelAllPendingNavInfos() {
        // Clears only the four flags; the image arrays stay in mmiImage, so makeAllNavInfosPending
        // can raise the flags again without new bitmaps. It runs on a CB1 reply to any navigation
        // upload and whenever a navigation stop is queued.
        setUpdateDistAndTimeValuesPending(false);
        setUpdateNextStreetNamePending(false);
        setUpdateCurrentStreetNamePending(false);
        setUpdateVisualAdvicePending(false);
    }

    private void makeAllNavInfosPending() {
        AL.i("E3X", "makeAllNavInfosPending");
        // Does nothing unless SystemHelpers reports a navigation in progress. Each image flag is
        // raised only for a non-empty buffer, while the distance and time flag is always raised.
        // For example, with an arrow stored and both street names null, only the visual advice and
        // distance and time flags are set.
        if (SystemHelpers.isNavigationInProgress()) {
            if (mmiImage.getCurrentStreetNamePXData() != null && mmiImage.getCurrentStreetNamePXData().length > 0) {
                setUpdateCurrentStreetNamePending(true);
            }
            if (mmiImage.getNextStreetNamePXData() != null && mmiImage.getNextStreetNamePXData().length > 0) {
                setUpdateNextStreetNamePending(true);
            }
            if (mmiImage.getNavArrowPXData() != null && mmiImage.getNavArrowPXData().length > 0) {
                setUpdateVisualAdvicePending(true);
            }
            setUpdateDistAndTimeValuesPending(true);
        }
    }

    /**
     * returns the Image Data for data readout.
     */
    public ImageData getMmiImage() {
        // Returns the shared instance itself, not a copy. The thread locks on it when reading
        // buffers, so callers that change it should lock on it the same way.
        return mmiImage;
    }

    /**
     * Inits the communication.
     */
    private void init() {
        // Resets the pending flags for a new connection. intendedDisconnect is cleared directly
        // because setDisconnectPending(false) leaves it alone. initDone, blockAllNavPackets,
        // tsLastCyclicUpdate and the image data are not touched here; startCommunication clears
        // initDone afterwards.
        intendedDisconnect = false;
        showingPhoneInfoFullScreen = false;
        setEnableSpeedPending(false);
        setDisableSpeedPending(false);
        setEnableRemotePending(false);
        setDisableRemotePending(false);
        setStartNavPending(false);
        setStopNavPending(false);
        setEnableIconCallPending(false);
        setDisableIconCallPending(false);
        // This can run while initDone is still true from an earlier connection; either way the
        // fullscreen enable flags end up false.
        setEnableFullscreenCallPending(false);
        setDisableFullscreenCallPending(false);
        setEnableIconSmsPending(false);
        setDisableIconSmsPending(false);
        setEnableFullscreenSmsPending(false);
        setDisableFullscreenSmsPending(false);
        setUpdateCurrentStreetNamePending(false);
        setUpdateNextStreetNamePending(false);
        setUpdateVisualAdvicePending(false);
        setUpdateDistAndTimeValuesPending(false);
        setDisconnectPending(false);
        // Loads the license hash from the app's private preferences file, falling back to an empty
        // string when the key is missing. setLicensingPending can replace it later.
        hash = E3XApplication.getApplication().getSharedPreferences(E3XApplication.getApplication().getString(R.string
                .pref_key_filename), Context.MODE_PRIVATE).getString(E3XApplication.getApplication().getString(R.string
                .pref_key_licHash), "");
        // Resets the license manager's record of the MMI license. resetLicensingPending then
        // clears the request flag and makes the next check silent.
        E3XLicenseManager.getInstance(E3XApplication.getApplication()).resetMMILicenseState();
        resetLicensingPending();
        // Resets the shared state machine before the thread starts, because the thread's first
        // pass dispatches on its mode and state.
        E3XStateMachine.init();
        E3XMMIData.getInstance().resetValues();
        // A zero timestamp makes the Hello interval check count as overdue on the first DRIVE idle
        // pass that reaches it.
        tsSentLastPacket = 0;
    }

    /**
     * Starts the Communication
     */
    public void startCommunication() {
        // init runs before initDone is cleared and before the thread starts, so the new thread
        // begins with every flag reset. tsStartCommunication is taken just before the start so
        // that the INIT timeout counts from this call.
        init();
        initDone = false;
        tsStartCommunication = System.currentTimeMillis();
        // A new thread object is made on every call and stored in mCommunicationThread, which is
        // the thread stopCommunication cancels. The thread name carries the start time in ms.
        mCommunicationThread = new E3XCommunicationThread("CommunicationThread - Since" + System.currentTimeMillis());
        mCommunicationThread.start();
        // The joystick values are reset under the same lock the thread uses for reading them.
        synchronized (remoteControlInterface) {
            remoteControlInterface.reset();
        }
    }

    /**
     * Stops the Communication
     */
    public void stopCommunication() {
        // Only sets the thread's cancel flag, so a loop pass already in progress still finishes,
        // including a read that can block for READ_TIMEOUT. disconnectMMI is then called on the
        // application. The thread calls this method itself on the INIT timeout, write errors, a
        // bad Hello, the disconnect ACK and the forced disconnect.
        if (mCommunicationThread != null) mCommunicationThread.stopThread();
        E3XApplication.getApplication().disconnectMMI();
    }

    /**
     * Returns whether a speed enable is pending
     */
    public boolean isEnableSpeedPending() {
        return enableSpeedPending;
    }

    /**
     * Set Enable Speed pending
     */
    public void setEnableSpeedPending(boolean enableSpeedPending) {
        this.enableSpeedPending = enableSpeedPending;
    }

    /**
     * Returns whether a speed disable is pending
     */
    public boolean isDisableSpeedPending() {
        return disableSpeedPending;
    }

    /**
     * Set Speed Disable pending
     */
    public void setDisableSpeedPending(boolean disableSpeedPending) {
        this.disableSpeedPending = disableSpeedPending;
    }

    /**
     * Return whether a enable remote is pending
     */
    public boolean isEnableRemotePending() {
        return enableRemotePending;
    }

    /**
     * Set Remote Enable pending
     */
    private void setEnableRemotePending(boolean enableRemotePending) {
        // Raising the enable cancels a pending disable, so the two requests are not both set.
        // Clearing the enable leaves a pending disable as it is.
        if (enableRemotePending) setDisableRemotePending(false);
        this.enableRemotePending = enableRemotePending;
    }

    /**
     * Set Remote Enable pending
     */
    public void setEnableRemotePending(boolean enableRemotePending, RemoteEventInterface remoteEventInterface) {
        // This overload also stores the listener that receives the outcomes of the
        // CMD_REMOTE_START, CMD_REMOTE_STOP and CMD_REMOTE_JOYSTICK_COORDINATES replies. It does
        // not clear a pending disable, but the idle branch that sends CMD_REMOTE_START clears it.
        this.enableRemotePending = enableRemotePending;
        // remoteEventInterface is replaced on every call, including calls with false. It stays set
        // after the request completes, so later stop, error and joystick outcomes reach the same
        // listener.
        this.remoteEventInterface = remoteEventInterface;
    }

    /**
     * Return whether a Remote Disable is pending
     */
    public boolean isDisableRemotePending() {
        return disableRemotePending;
    }

    /**
     * Set Remote Disable pending
     */
    public void setDisableRemotePending(boolean disableRemotePending) {
        // Unlike the enable setter, raising the disable does not clear a pending enable; the idle
        // branches that send CMD_REMOTE_START clear both flags themselves.
        this.disableRemotePending = disableRemotePending;
    }

    /**
     * Returns whether a icon call enable is pending
     */
    public boolean isEnableIconCallPending() {
        return enableIconCallPending;
    }

    /**
     * Set Icon Call Enable pending
     */
    public void setEnableIconCallPending(boolean enableIconCallPending) {
        this.enableIconCallPending = enableIconCallPending;
    }

    /**
     * Returns whether a icon call disable is pending
     */
    public boolean isDisableIconCallPending() {
        return disableIconCallPending;
    }

    /**
     * Set Icon Call Disable pending
     */
    public void setDisableIconCallPending(boolean disableIconCallPending) {
        this.disableIconCallPending = disableIconCallPending;
    }

    /**
     * Returns whether a Fullscreen call enable is pending
     */
    public boolean isEnableFullscreenCallPending() {
        return enableFullscreenCallPending;
    }

    /**
     * Set Fullscreen Call Enable pending
     */
    public void setEnableFullscreenCallPending(boolean enableFullscreenCallPending) {
        // Before init has finished, the flag is forced false whatever is passed in. After init,
        // raising the flag cancels a pending disable, so the newest request wins.
        if (initDone) {
            if (enableFullscreenCallPending) setDisableFullscreenCallPending(false);
            this.enableFullscreenCallPending = enableFullscreenCallPending;
        } else {
            this.enableFullscreenCallPending = false;
        }
    }

    /**
     * Returns whether a Fullscreen call disable is pending
     */
    public boolean isDisableFullscreenCallPending() {
        return disableFullscreenCallPending;
    }

    /**
     * Set Fullscreen call disable pending
     */
    public void setDisableFullscreenCallPending(boolean disableFullscreenCallPending) {
        // Raising the disable clears the enable first. That inner call passes false, so it does
        // not call back into this setter and the two setters do not recurse.
        if (disableFullscreenCallPending) setEnableFullscreenCallPending(false);
        this.disableFullscreenCallPending = disableFullscreenCallPending;
    }

    /**
     * Returns whethter an icon sms enable is pending
     */
    public boolean isEnableIconSmsPending() {
        return enableIconSmsPending;
    }

    /**
     * Set icon sms enable pending
     */
    public void setEnableIconSmsPending(boolean enableIconSmsPending) {
        this.enableIconSmsPending = enableIconSmsPending;
    }

    /**
     * Returns whether an icon Sms disable is pending
     */
    public boolean isDisableIconSmsPending() {
        return disableIconSmsPending;
    }

    /**
     * Set icon sms disable pending
     */
    public void setDisableIconSmsPending(boolean disableIconSmsPending) {
        this.disableIconSmsPending = disableIconSmsPending;
    }

    /**
     * Returns whether a Fullscreen sms Enable is pending
     */
    public boolean isEnableFullscreenSmsPending() {
        return enableFullscreenSmsPending;
    }

    /**
     * Sets the Fullscreen Sms pending
     */
    public void setEnableFullscreenSmsPending(boolean enableFullscreenSmsPending) {
        // Mirrors the call fullscreen setter: the value is ignored until initDone, and raising it
        // cancels a pending SMS fullscreen disable.
        if (initDone) {
            if (enableFullscreenSmsPending) setDisableFullscreenSmsPending(false);
            this.enableFullscreenSmsPending = enableFullscreenSmsPending;
        } else {
            this.enableFullscreenSmsPending = false;
        }
    }

    /**
     * Returns whether a Fullscreen sms disable is pending
     */
    public boolean isDisableFullscreenSmsPending() {
        return disableFullscreenSmsPending;
    }

    /**
     * Sets th Fullscreen sms disable pending
     */
    public void setDisableFullscreenSmsPending(boolean disableFullscreenSmsPending) {
        // The disable is stored even before init has finished. The MyTimer callbacks in the image
        // reply handlers raise it when the display duration runs out.
        if (disableFullscreenSmsPending) setEnableFullscreenSmsPending(false);
        this.disableFullscreenSmsPending = disableFullscreenSmsPending;
    }

    /**
     * Returns whether navigation start is pending
     */
    public boolean isStartNavPending() {
        return startNavPending;
    }

    /**
     * Set Navigation start pending
     */
    public void setStartNavPending(boolean startNavPending) {
        // The start and stop setters clear each other, so only the newest of the two requests
        // stays pending.
        if (startNavPending) {
            stopNavPending = false;
        }
        this.startNavPending = startNavPending;
    }

    /**
     * Return whether navigation stop is pending
     */
    public boolean isStopNavPending() {
        return stopNavPending;
    }

    /**
     * Sets whether Navigation stop is pending
     */
    public void setStopNavPending(boolean stopNavPending) {
        // Stopping also cancels a pending start and clears the navigation upload flags, so no
        // image or distance packet queued for the old route goes out after the stop.
        if (stopNavPending) {
            startNavPending = false;
            cancelAllPendingNavInfos();
        }
        this.stopNavPending = stopNavPending;
    }

    /**
     * Returns whether an Update for the current street name is pending
     */
    public boolean isUpdateCurrentStreetNamePending() {
        return updateCurrentStreetNamePending;
    }

    /**
     * Set current street name update pending
     */
    public void setUpdateCurrentStreetNamePending(boolean updateCurrentStreetNamePending) {
        this.updateCurrentStreetNamePending = updateCurrentStreetNamePending;
    }

    /**
     * Returns whether a next street name update is pending
     */
    public boolean isUpdateNextStreetNamePending() {
        return updateNextStreetNamePending;
    }

    /**
     * Sets whether the next street name update is pending
     */
    public void setUpdateNextStreetNamePending(boolean updateNextStreetNamePending) {
        this.updateNextStreetNamePending = updateNextStreetNamePending;
    }

    /**
     * Return whether a visual advice update is pending
     */
    public boolean isUpdateVisualAdvicePending() {
        return updateVisualAdvicePending;
    }

    /**
     * Sets whether the visual advice update is pending
     */
    public void setUpdateVisualAdvicePending(boolean updateVisualAdvicePending) {
        this.updateVisualAdvicePending = updateVisualAdvicePending;
    }

    /**
     * Returns whether an update for distance and time values is pending
     */
    public boolean isUpdateDistAndTimeValuesPending() {
        return updateDistAndTimeValuesPending;
    }

    /**
     * Sets whether the distance and time values update is pending
     */
    public void setUpdateDistAndTimeValuesPending(boolean updateDistAndTimeValuesPending) {
        this.updateDistAndTimeValuesPending = updateDistAndTimeValuesPending;
    }

    /**
     * Method must be called when the navigation is finished by reaching the destination
     */
    public void onDestinationReached() {
        // Acts only in REMOTE, where it queues the remote disable; in DRIVE or NAVI it does
        // nothing.
        if (E3XStateMachine.getOperationMode() == REMOTE) {
            setDisableRemotePending(true);
        }
    }

    /**
     * Returns whether a disconnect is pending
     */
    public boolean isDisconnectPending() {
        return disconnectPending;
    }

    /**
     * Set disconnect to pending
     */
    public void setDisconnectPending(boolean disconnectPending) {
        // Raising the flag marks the disconnect as intended and starts the
        // MAX_WAIT_FOR_DISCONNECT_OK window from now; calling it again while pending restarts that
        // window. Passing false leaves intendedDisconnect set.
        if (disconnectPending) {
            intendedDisconnect = true;
            disconnectPendingTs = System.currentTimeMillis();
        }
        this.disconnectPending = disconnectPending;
    }

    /**
     * Returns whether a licensing request is pending
     */
    public boolean isLicensingPending() {
        return licensingPending;
    }

    /**
     * Sets a new licensing request to pending. Remember the hash and whether the check is a silent one.
     */
    public void setLicensingPending(String hash, boolean silentLicCheck) {
        // The hash given here replaces the one loaded from preferences. It is hex-decoded as the
        // CMD_MPP_KEY payload and passed to the license manager with each result. The request
        // itself is sent later from the DRIVE or NAVI idle handler.
        this.licensingPending = true;
        this.silentLicCheck = silentLicCheck;
        this.hash = hash;
    }

    /**
     * Resets the licensing pending flag and sets the licensing check to a silent one.
     */
    public void resetLicensingPending() {
        // After a reset, the next result is reported as silent unless setLicensingPending sets the
        // flag again.
        this.licensingPending = false;
        this.silentLicCheck = true;
    }

    /**
     * Returns whether the communication shall be stopped intended by the application or not.
     */
    public boolean isIntendedDisconnect() {
        return intendedDisconnect;
    }

    /**
     * Selects which mmiImage buffer setNewImagePending fills. ARROW and DESTINATION_REACHED_FLAG
     * share the arrow buffer, and WHATSAPP_INFO shares the fullscreen SMS path with SMS_INFO.
     */
    public enum ImageType {
        CURRENT_STREET,
        NEXT_STREET,
        ARROW,
        SMS_INFO,
        CALL_INFO,
        WHATSAPP_INFO,
        DESTINATION_REACHED_FLAG
    }

    /**
     * One pass of run writes at most one packet and reads at most one reply, so requests and
     * replies alternate. The state set when a request is built tells processReceivedPacket which
     * reply it expects.
     */
    class E3XCommunicationThread extends Thread {

        private boolean mCancelled = false;

        public E3XCommunicationThread(String name) {
            super(name);
        }

        private void stopThread() {
            // The loop checks this flag only between passes.
            mCancelled = true;
        }

        @Override
        public void run() {
            // The thread was created without a Runnable target, so the super call does nothing
            // further; the loop below does all the work.
            super.run();
            AL.e("E3X", "Starting Thread: " + getName());
            isThreadRunning = true;
            E3XDatagramPacket nextPacketToSend;
            E3XDatagramPacket newReceivedPacket;
            // The loop also ends as soon as the main activity reports the MMI as not connected.
            while (!mCancelled && E3XApplication.getApplication().getMainActivity().isMMIConnected()) {
                // Despite its name, this only builds the packet and possibly changes the state;
                // the write happens below.
                nextPacketToSend = generateAndSendNextPacket();
                if (nextPacketToSend != null) {
                    try {
                        // The timestamp is taken before the write, so the Hello interval counts
                        // from each write attempt, including one that fails.
                        tsSentLastPacket = System.currentTimeMillis();
                        AL.e("E3X", "Send Packet: " + DataHelpers.byteArrayToHexString(nextPacketToSend.getData()));
                        E3XApplication.getBTService().writeByteArray(nextPacketToSend.getData());
                        Thread.sleep(25);
                    } catch (Exception e) {
                        // Any exception from the write or the sleep stops the communication. The
                        // read below still runs for this pass before the loop checks mCancelled.
                        stopCommunication();
                    }
                }
                // The read runs on every pass, also when nothing was sent; in INIT this is how the
                // MMI's Hello is picked up.
                newReceivedPacket = readNextPacket();
                if (newReceivedPacket != null) {
                    processReceivedPacket(newReceivedPacket);
                }
            }
            isThreadRunning = false;
        }

        /**
         * Returns null when the current state needs no packet this pass. States listed in a mode's
         * switch send their request again on every pass until a reply moves the state on. States
         * not listed, such as SEND_HELLO or SEND_CALL_FS_ON, reach the default branch and return
         * to IDLE on the next pass if no matching reply was processed in between.
         */
        private E3XDatagramPacket generateAndSendNextPacket() {
            E3XDatagramPacket nextPacket = null;
            // A state set in one mode is handled by the switch of whatever mode is current on the
            // next pass. For example, a fullscreen ACK switches to DRIVE, so the image upload that
            // follows runs through the DRIVE switch even when it started from NAVI.
            switch (E3XStateMachine.getOperationMode()) {
                case DRIVE:
                    synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                        // Handle the first command that the MMI must be informed about -> Disconnect
                        if (isDisconnectPending()) {
                            // Forcing IDLE on every pass while a disconnect is pending drops any
                            // exchange that is in progress. The DRIVE idle handler then resends
                            // the disconnect announcement (CMD_DISCONNECT) on each pass. This
                            // repeats until an ACK reply arrives or MAX_WAIT_FOR_DISCONNECT_OK has
                            // run out.
                            E3XStateMachine.setCommunicationState(IDLE);
                        }
                        // The init chain states GET_BT_MAC through SEND_MPP_KEY are listed here. A
                        // reply with a non-ACK code, which most of their handlers ignore, makes
                        // the same request go out again on the next pass.
                        switch (E3XStateMachine.getCommunicationState()) {
                            case IDLE:
                                nextPacket = idleInOperationModeDrive(nextPacket);
                                break;
                            case INIT:
                                /**
                                 * Wait for the Hello packet until max 10000 ms. Stop Communication if exceeded.
                                 */
                                if ((System.currentTimeMillis() - tsStartCommunication) > MAX_TIME_FOR_INIT) {
                                    Log.e("E3X", "Did not get Hello after 10000 ms");
                                    stopCommunication();
                                }
                                // Before the timeout, INIT builds nothing, so the pass only reads
                                // while waiting for the Hello.
                                break;
                            case GET_BT_MAC:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_MAC, true);
                                AL.i("E3X", "Will read Bluetooth MAC");
                                break;
                            case GET_MMI_VERSION:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_MMI_VERSION, true);
                                AL.i("E3X", "Will read MMI version");
                                break;
                            case GET_COMPONENTS_VERSION:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_COMPONENTS_VERSION, true);
                                AL.i("E3X", "Will read components version");
                                break;
                            case GET_SYS_SETTINGS:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_SYS_SETTINGS, true);
                                AL.i("E3X", "Will read system settings");
                                break;
                            case GET_SYS_INFO:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_SYS_INFO, true);
                                AL.i("E3X", "Will read system info");
                                break;
                            case GET_SYS_DATE:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_SYS_DATE, true);
                                AL.i("E3X", "Will read system date");
                                break;
                            case SEND_MPP_RQ:
                                nextPacket = buildEmptyPacketWithCMD(CMD_MPP_RQ, true);
                                AL.i("E3X", "Will send MPP Request");
                                break;
                            case SEND_MPP_KEY:
                                // The payload is the stored hash decoded from hex; the hash comes
                                // from preferences or from setLicensingPending.
                                nextPacket = buildPacketWithCmdAndPayload(CMD_MPP_KEY, DataHelpers.hexStringToByteArray
                                        (hash), true);
                                AL.i("E3X", "Will send MPP KEY");
                                break;
                            case ACK_CALL_FS_ON:
                                // Reached after an ACK to the call fullscreen on request. The
                                // helper moves the state to SEND_CALL_IMG_META and returns the
                                // image size packet, or returns null and goes to IDLE when no
                                // usable image is stored.
                                nextPacket = tryToPrepareCallerNameMetaPacket();
                                break;
                            case SEND_CALL_IMG:
                                // Sends the array captured by the metadata helper rather than the
                                // current mmiImage buffer, so the announced size and the bytes
                                // sent match.
                                nextPacket = buildRawDataPacket(pendingCallerNamePXData, true);
                                AL.i("E3X", "Will send call name px data");
                                break;
                            case ACK_SMS_FS_ON:
                                // Same flow for SMS and WHATSAPP_INFO images; this helper also
                                // empties the buffer it takes.
                                nextPacket = tryToPrepareSmsNameMetaPacket();
                                break;
                            case SEND_SMS_IMG:
                                nextPacket = buildRawDataPacket(pendingSMSSenderPXData, true);
                                AL.i("E3X", "Will send sms name px data");
                                break;
                            default:
                                /** Error State -> just return to IDLE */
                                E3XStateMachine.setCommunicationState(IDLE);
                                // Unknown states, and request states not listed above, return to
                                // IDLE with no packet this pass.
                                break;
                        }
                    }
                    break;
                case NAVI:
                    // Unlike DRIVE, NAVI does not force IDLE for a pending disconnect. Its idle
                    // handler switches to DRIVE once the state is IDLE, and the DRIVE path then
                    // sends the announcement.
                    synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                        switch (E3XStateMachine.getCommunicationState()) {
                            case IDLE:
                                nextPacket = idleInOperationModeNavi(nextPacket);
                                break;
                            case GET_SYS_INFO:
                                nextPacket = buildEmptyPacketWithCMD(CMD_GET_SYS_INFO, true);
                                AL.i("E3X", "Will read system info");
                                break;
                            case SEND_ARROW:
                                nextPacket = buildRawDataPacket(pendingNavArrowPXData, true);
                                AL.i("E3X", "Will send arrow px data");
                                break;
                            case SEND_CURRENT_STREET:
                                nextPacket = buildRawDataPacket(pendingCurrentStreetNamePXData, true);
                                AL.i("E3X", "Will send current street px data");
                                break;
                            case SEND_NEXT_STREET:
                                nextPacket = buildRawDataPacket(pendingNextStreetNamePXData, true);
                                AL.i("E3X", "Will send next street px data");
                                break;
                            case SEND_DIST2DEST_VALUE:
                                // The distance to destination value sent is a constant 0, like the
                                // distance to turn set in the idle handler.
                                nextPacket = buildPacketWithCmdAndPayload(CMD_NAV_DISTANCE_DESTINATION, integerToByteArray(0), true);
                                AL.i("E3X", "Will send distance to destination value");
                                break;
                            case SEND_TIME2DEST_VALUE:
                                // Time to destination is also sent as a constant 0. An ACK to this
                                // request ends the chain and clears the distance and time flag.
                                nextPacket = buildPacketWithCmdAndPayload(CMD_NAV_TIME_DESTINATION_MINUTES, integerToByteArray(0), true);
                                AL.i("E3X", "Will send time to destination value");
                                break;
                            // In NAVI, any state this switch does not list returns to IDLE. That
                            // includes GET_SYS_SETTINGS after a reply other than ACK. DRIVE would
                            // resend that request instead, because its switch lists
                            // GET_SYS_SETTINGS.
                            default:
                                /** Error State -> just return to IDLE */
                                E3XStateMachine.setCommunicationState(IDLE);
                                break;
                        }
                    }
                    break;
                case REMOTE:
                    synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                        switch (E3XStateMachine.getCommunicationState()) {
                            case IDLE:
                                nextPacket = idleInOperationModeRemote(nextPacket);
                                break;
                            case SEND_DISABLE_AUTO_OFF:
                                // Built with false; then the byte at IX_DB1 is set to 0 and
                                // prepareForSending is called once the payload is in place.
                                // SEND_DISABLE_AUTO_OFF is listed here, so the packet is resent
                                // each pass until its reply returns the state to IDLE.
                                nextPacket = buildEmptyPacketWithCMD(CMD_SET_AUTO_OFF, false);
                                nextPacket.setByte((byte) 0, IX_DB1);
                                nextPacket.prepareForSending();
                                break;
                            default:
                                /** Error State -> just return to IDLE */
                                E3XStateMachine.setCommunicationState(IDLE);
                                break;
                        }
                    }
                    break;
            }
            return nextPacket;
        }

        /**
         * State Machine for this Operation Mode.
         */
        private E3XDatagramPacket idleInOperationModeDrive(E3XDatagramPacket nextPacket) {
            // Checks pending work in a fixed priority order, and the first match builds the
            // request. The order is: disconnect, the cyclic status request, navigation stop and
            // start, remote enable, licensing, speed, navigation resume, phone fullscreens and
            // icons, and last the keep-alive Hello. The argument is always null from the caller
            // and is returned unchanged when nothing fires.
            if (isDisconnectPending()) {
                /**
                 * Timeout for disconnect -> stop it in the range of the allowed amount of time
                 */
                if ((System.currentTimeMillis() - disconnectPendingTs) > MAX_WAIT_FOR_DISCONNECT_OK) {
                    // Example: a disconnect queued at t=0 is announced on idle passes until
                    // t=2000. The first idle pass after that stops the link and reports completion
                    // to the main activity without an ACK.
                    AL.e("E3X", "Forced Disconnect!");
                    stopCommunication();
                    E3XApplication.getApplication().getMainActivity().intendedDisconnectCompleted();
                } else {
                    // SEND_DISCONNECT_MSG is not listed in the DRIVE switch, but the pending
                    // disconnect forces IDLE at the start of every pass, so this branch runs again
                    // and resends the announcement.
                    E3XStateMachine.setCommunicationState(SEND_DISCONNECT_MSG);
                    nextPacket = buildEmptyPacketWithCMD(CMD_DISCONNECT, true);
                    AL.i("E3X", "Will send Disconnect Announcement");
                }
            } else if ((System.currentTimeMillis() - tsLastCyclicUpdate) > MAX_TIME_BETWEEN_CYCLIC_UPDATE) { // Cyclic Updates according to the speed etc.
                // tsLastCyclicUpdate is only refreshed by a system info reply with ACK. Until
                // that reply arrives, every idle pass starts a new settings request. The request
                // chain is CMD_GET_SYS_SETTINGS, then CMD_GET_SYS_INFO, then back to IDLE.
                E3XStateMachine.setCommunicationState(GET_SYS_SETTINGS);
                nextPacket = buildEmptyPacketWithCMD(CMD_GET_SYS_SETTINGS, true);
                AL.i("E3X", "Will do cyclic request system settings in Mode DRIVE");
            } else if (isStopNavPending()) {
                // Stop is checked before start. Their setters clear each other, so both are never
                // pending together.
                E3XStateMachine.setCommunicationState(SEND_STOP_NAV);
                nextPacket = buildEmptyPacketWithCMD(CMD_NAV_STOP, true);
                AL.i("E3X", "Will send Stop Nav CMD");
            } else if (isStartNavPending()) {
                E3XStateMachine.setCommunicationState(SEND_START_NAV);
                nextPacket = buildEmptyPacketWithCMD(CMD_NAV_START, true);
                AL.i("E3X", "Will send Start Nav CMD");
            } else if (isEnableRemotePending()) {
                // Both remote flags are cleared as soon as the request is built, so the enable is
                // sent once. Its result reaches remoteEventInterface from the CMD_REMOTE_START
                // reply.
                E3XStateMachine.setCommunicationState(SEND_ENABLE_REMOTE);
                nextPacket = buildEmptyPacketWithCMD(CMD_REMOTE_START, true);
                setDisableRemotePending(false);
                setEnableRemotePending(false);
                AL.i("E3X", "Will send Enable Remote CMD");
            } else if (isLicensingPending()) {
                // A license request after init reuses the init states. Its ACK sets initDone
                // again, and a non-ACK reply leads on to the key in SEND_MPP_KEY.
                E3XStateMachine.setCommunicationState(SEND_MPP_RQ);
                nextPacket = buildEmptyPacketWithCMD(CMD_MPP_RQ, true);
                AL.i("E3X", "Will send MPP Request");
            } else if (isEnableSpeedPending()) {
                // The speed setters do not clear each other. With both flags set, the on request
                // goes first and the off request follows on a later pass.
                E3XStateMachine.setCommunicationState(SEND_ENABLE_SPEED);
                nextPacket = buildEmptyPacketWithCMD(CMD_SPEED_ON, true);
                AL.i("E3X", "Will send SPEED ON");
            } else if (isDisableSpeedPending()) {
                E3XStateMachine.setCommunicationState(SEND_DISABLE_SPEED);
                nextPacket = buildEmptyPacketWithCMD(CMD_SPEED_OFF, true);
                AL.i("E3X", "Will send SPEED OFF");
            } else if (SystemHelpers.isNavigationInProgress() && !blockAllNavPackets && !showingPhoneInfoFullScreen) {
                /**
                 * Navigation in progress? Then continue the navigation again.
                 */
                makeAllNavInfosPending();
                // This branch builds no packet, so this pass sends nothing. The next DRIVE idle
                // pass picks up the start nav flag and sends CMD_NAV_START. The start nav and stop
                // nav branches sit above this one, so a resume never overtakes a pending stop.
                setStartNavPending(true);
            } else if (isEnableFullscreenCallPending()) {
                // While set, this keeps the resume navigation branch above from firing. It is
                // cleared again by any Hello or system settings reply. After that,
                // showingPhoneInfoFullScreen is what keeps navigation from resuming during the
                // fullscreen.
                blockAllNavPackets = true;
                // While a navigation is running and the resume branch is not held back, that
                // branch wins in DRIVE. In that case the fullscreen request is sent from NAVI idle
                // once the navigation start is acknowledged.
                E3XStateMachine.setCommunicationState(SEND_CALL_FS_ON);
                nextPacket = buildEmptyPacketWithCMD(CMD_CALL_FULLSCREEN_ON, true);
                AL.i("E3X", "Will send enable Fullscreen Call");
            } else if (isDisableFullscreenCallPending()) {
                // Fullscreen off is sent only from DRIVE idle. An ACK to fullscreen on switches to
                // DRIVE, so the disable raised by the display timer is normally handled here.
                E3XStateMachine.setCommunicationState(SEND_CALL_FS_OFF);
                nextPacket = buildEmptyPacketWithCMD(CMD_CALL_FULLSCREEN_OFF, true);
                AL.i("E3X", "Will send disable Fullscreen Call");
            } else if (isEnableIconCallPending()) {
                E3XStateMachine.setCommunicationState(SEND_CALL_ICON_ON);
                nextPacket = buildEmptyPacketWithCMD(CMD_CALL_ICON_ON, true);
                AL.i("E3X", "Will send call icon on");
            } else if (isDisableIconCallPending()) {
                E3XStateMachine.setCommunicationState(SEND_CALL_ICON_OFF);
                nextPacket = buildEmptyPacketWithCMD(CMD_CALL_ICON_OFF, true);
                AL.i("E3X", "Will send call icon off");
            } else if (isEnableFullscreenSmsPending()) {
                // The SMS fullscreen raises the same navigation block when its request is built.
                blockAllNavPackets = true;
                E3XStateMachine.setCommunicationState(SEND_SMS_FS_ON);
                nextPacket = buildEmptyPacketWithCMD(CMD_SMS_FULLSCREEN_ON, true);
                AL.i("E3X", "Will send enable Fullscreen SMS");
            } else if (isDisableFullscreenSmsPending()) {
                E3XStateMachine.setCommunicationState(SEND_SMS_FS_OFF);
                nextPacket = buildEmptyPacketWithCMD(CMD_SMS_FULLSCREEN_OFF, true);
                AL.i("E3X", "Will send disable Fullscreen SMS");
            } else if (isEnableIconSmsPending()) {
                E3XStateMachine.setCommunicationState(SEND_SMS_ICON_ON);
                nextPacket = buildEmptyPacketWithCMD(CMD_SMS_ICON_ON, true);
                AL.i("E3X", "Will send sms icon on");
            } else if (isDisableIconSmsPending()) {
                E3XStateMachine.setCommunicationState(SEND_SMS_ICON_OFF);
                nextPacket = buildEmptyPacketWithCMD(CMD_SMS_ICON_OFF, true);
                AL.i("E3X", "Will send sms icon off");
            } else if ((System.currentTimeMillis() - tsSentLastPacket) > MAX_TIME_BETWEEN_SENDS) { // Send hello from time to time
                // The keep-alive Hello has the lowest priority and goes out only when nothing else
                // is pending. Once init is done, its reply returns the state to IDLE.
                E3XStateMachine.setCommunicationState(SEND_HELLO);
                nextPacket = buildEmptyPacketWithCMD(CMD_HELLO, true);
                AL.i("E3X", "Will send IDLE Hello in Operation Mode DRIVE");
            }
            return nextPacket;
        }

        /**
         * State Machine for this Operation Mode.
         */
        private E3XDatagramPacket idleInOperationModeNavi(E3XDatagramPacket nextPacket) {
            // NAVI checks in a different order from DRIVE: stop, disconnect, remote, licensing,
            // speed, the two phone fullscreen enables, then the navigation uploads. There is no
            // Hello here; the cyclic status request is the last fallback.
            if (isStopNavPending()) {
                E3XStateMachine.setCommunicationState(SEND_STOP_NAV);
                nextPacket = buildEmptyPacketWithCMD(CMD_NAV_STOP, true);
                AL.i("E3X", "Will send Stop Nav CMD");
            } else if (isDisconnectPending()) {
                // No packet is built. Switching to DRIVE lets the next pass send the disconnect
                // announcement through the DRIVE handler.
                E3XStateMachine.setOperationMode(DRIVE);
            } else if (isEnableRemotePending()) {
                E3XStateMachine.setCommunicationState(SEND_ENABLE_REMOTE);
                nextPacket = buildEmptyPacketWithCMD(CMD_REMOTE_START, true);
                setDisableRemotePending(false);
                setEnableRemotePending(false);
                AL.i("E3X", "Will send Enable Remote CMD");
            } else if (isLicensingPending()) {
                E3XStateMachine.setCommunicationState(SEND_MPP_RQ);
                nextPacket = buildEmptyPacketWithCMD(CMD_MPP_RQ, true);
                AL.i("E3X", "Will send MPP Request");
            } else if (isEnableSpeedPending()) {
                E3XStateMachine.setCommunicationState(SEND_ENABLE_SPEED);
                nextPacket = buildEmptyPacketWithCMD(CMD_SPEED_ON, true);
                AL.i("E3X", "Will send SPEED ON");
            } else if (isDisableSpeedPending()) {
                E3XStateMachine.setCommunicationState(SEND_DISABLE_SPEED);
                nextPacket = buildEmptyPacketWithCMD(CMD_SPEED_OFF, true);
                AL.i("E3X", "Will send SPEED OFF");
            } else if (isEnableFullscreenCallPending()) {
                // Fullscreen disables and icon commands are not checked in NAVI, so they wait
                // until the mode returns to DRIVE. An ACK to fullscreen on switches to DRIVE by
                // itself.
                blockAllNavPackets = true;
                E3XStateMachine.setCommunicationState(SEND_CALL_FS_ON);
                nextPacket = buildEmptyPacketWithCMD(CMD_CALL_FULLSCREEN_ON, true);
                AL.i("E3X", "Will send enable Fullscreen Call");
            } else if (isEnableFullscreenSmsPending()) {
                blockAllNavPackets = true;
                E3XStateMachine.setCommunicationState(SEND_SMS_FS_ON);
                nextPacket = buildEmptyPacketWithCMD(CMD_SMS_FULLSCREEN_ON, true);
                AL.i("E3X", "Will send enable Fullscreen SMS");
            } else if (isUpdateVisualAdvicePending()) {
                // Uploads go one at a time in the order arrow, current street, next street, then
                // distance and time. Each image flag is cleared by a CB6 reply to its raw data or
                // by a cancel, so until then the same image is sent again and the uploads behind
                // it wait.
                nextPacket = tryToPrepareNavArrowMetaPacket();
            } else if (isUpdateCurrentStreetNamePending()) {
                nextPacket = tryToPrepareCurrentStreetMetaPacket();
            } else if (isUpdateNextStreetNamePending()) {
                nextPacket = tryToPrepareNextStreetMetaPacket();
            } else if (isUpdateDistAndTimeValuesPending()) {
                // This starts a three-step chain. An ACK to CMD_NAV_DISTANCE_TURN sends
                // CMD_NAV_DISTANCE_DESTINATION, and an ACK to that sends
                // CMD_NAV_TIME_DESTINATION_MINUTES. Only an ACK to that last one clears the dist and
                // time flag.
                E3XStateMachine.setCommunicationState(SEND_DIST2_TURN_VALUE);
                /**
                 * Send a dummy default value here.
                 */
                int distance = 0;
                // The chain start time is stored so that the cyclic branch below can decide
                // whether to re-arm the values.
                tsLastDistAndTurnPacket = System.currentTimeMillis();
                nextPacket = buildPacketWithCmdAndPayload(CMD_NAV_DISTANCE_TURN, integerToByteArray(distance), true);
                AL.i("E3X", "Will send Distance to next advice value");
            } else if ((System.currentTimeMillis() - tsLastCyclicUpdate) > MAX_TIME_BETWEEN_CYCLIC_UPDATE) { // Cyclic Updates according to the speed etc.
                /**
                 * Refresh the distance and time values if they have not been sent for more than a second.
                 */
                if ((System.currentTimeMillis() - tsLastDistAndTurnPacket) > 1000) {
                    // Example: a chain started at t=0 is not re-armed by a cyclic pass at t=800
                    // but is re-armed by one at t=1600, so the values are refreshed at most about
                    // once a second.
                    setUpdateDistAndTimeValuesPending(true);
                }
                // In NAVI the cyclic status request comes after every upload; in DRIVE it is
                // second only to the disconnect.
                E3XStateMachine.setCommunicationState(GET_SYS_SETTINGS);
                nextPacket = buildEmptyPacketWithCMD(CMD_GET_SYS_SETTINGS, true);
                AL.i("E3X", "Will do cyclic request system settings in Mode NAVI");
            }
            return nextPacket;
        }

        /**
         * State Machine for this Operation Mode.
         */
        private E3XDatagramPacket idleInOperationModeRemote(E3XDatagramPacket nextPacket) {
            if (isDisconnectPending()) {
                // REMOTE has no disconnect packet of its own. A pending disconnect first disables
                // remote. The reply to CMD_REMOTE_STOP returns to NAVI or DRIVE, and from there the
                // disconnect goes ahead.
                setDisableRemotePending(true);
            }

            // Every REMOTE idle pass sends something: the stop request while a disable is pending,
            // otherwise a joystick packet with the latest coordinates. Coordinates therefore go
            // out once per pass, as fast as replies return.
            if (isDisableRemotePending()) {
                E3XStateMachine.setCommunicationState(SEND_DISABLE_REMOTE);
                nextPacket = buildEmptyPacketWithCMD(CMD_REMOTE_STOP, true);
                AL.i("E3X", "Will send Disable Remote CMD");
            } else {
                E3XStateMachine.setCommunicationState(SEND_REMOTE_DRIVE_CMD);
                short xValue, yValue;
                synchronized (remoteControlInterface) {
                    // The values were clamped to -1000..1000 when stored, so the short cast keeps
                    // them unchanged.
                    xValue = (short) remoteControlInterface.getXValue();
                    yValue = (short) remoteControlInterface.getYValue();
                }

                nextPacket = buildRemoteControlPacket(xValue, yValue, true);
                AL.i("E3X", "Will send Remote Drive CMD with X: " + xValue + " Y: " + yValue);
            }
            return nextPacket;
        }

        /**
         * Reads the next received packet from the Bluetooth service. Reads single bytes as long as the packet
         * is incomplete and returns the packet or null if nothing was received.
         */
        private E3XDatagramPacket readNextPacket() {
            // Example: the first read returns 10 bytes that do not yet form a complete packet.
            // Single bytes are then appended one at a time, each waiting up to 200 ms, until the
            // packet reports itself complete, 32 bytes are held, or a read returns a negative
            // value. A first read of 0 or less returns null, and processing is skipped.
            byte[] hugePacket = new byte[READ_BUFFER_SIZE];
            E3XDatagramPacket newReceivedPacket = null;
            int readLength, totalReadLength;
            boolean exitFlag = false;

            readLength = E3XApplication.getBTService().readByteArray(hugePacket, READ_TIMEOUT);
            totalReadLength = readLength;
            if (totalReadLength > 0) {
                // A fresh packet object is built from a copy of the bytes after every addition, so
                // isComplete always judges exactly the bytes read so far.
                newReceivedPacket = new E3XDatagramPacket(Arrays.copyOf(hugePacket, totalReadLength));
                // With 10 bytes from the first read, at most 22 single-byte reads can follow
                // before the 32-byte cap ends the loop.
                while ((!exitFlag) && (!newReceivedPacket.isComplete()) && (totalReadLength < READ_BUFFER_SIZE)) {
                    readLength = E3XApplication.getBTService().readSingleByte(READ_TIMEOUT_RETRY_SINGLE);
                    if (readLength >= 0) {
                        // A non-negative result is the byte itself, stored in the next free slot
                        // of the buffer.
                        hugePacket[totalReadLength++] = (byte) readLength;
                        newReceivedPacket = new E3XDatagramPacket(Arrays.copyOf(hugePacket, totalReadLength));
                    } else {
                        // A negative result ends the assembly; the incomplete packet is still
                        // returned and passed to processReceivedPacket.
                        exitFlag = true;
                    }
                }
            }

            return newReceivedPacket;
        }


        /**
         * Processes a received packet according to the current communication state.
         */
        private void processReceivedPacket(E3XDatagramPacket newReceivedPacket) {
            // Replies are matched by command first and response code second. Most handlers act
            // only when the state shows the matching request was sent, so late or unexpected
            // replies are ignored or, once init is done, just return the state to IDLE.
            if (newReceivedPacket != null) {
                // Delimiters are removed before the command, response code and payload are read.
                newReceivedPacket.removeDelimiters();
                AL.d("E3X", "Received packet! After Removing Delims: " + DataHelpers.byteArrayToHexString(newReceivedPacket.getData()));

                if (E3XStateMachine.getCommunicationState() == INIT) {
                    /**
                     * In the init state only the last three bytes of the payload are used as the hello packet.
                     * If this fails, disconnect.
                     */
                    try {
                        E3XDatagramPacket newPacket = new E3XDatagramPacket();
                        // Example: with a payload size of 8, data indexes 5 to 7 become the new
                        // packet. A payload shorter than 3 makes the start index negative and
                        // throws, which stops the communication; the switch below then still runs
                        // on the original packet.
                        newPacket.setData(Arrays.copyOfRange(newReceivedPacket.getData(), newReceivedPacket.getPayloadSize() - 3, newReceivedPacket.getPayloadSize()));
                        newReceivedPacket = newPacket;
                    } catch (Exception e) {
                        AL.e("E3X", "Error in Hello Packet -> Disconnect!");
                        stopCommunication();
                    }
                }

                switch (newReceivedPacket.getCmd()) {
                    case CMD_HELLO: // Hello
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            // Any Hello clears blockAllNavPackets. In INIT it starts the init
                            // chain, after init it returns the state to IDLE, and in the middle of
                            // the chain it changes no state.
                            blockAllNavPackets = false;
                            if (E3XStateMachine.getCommunicationState() == INIT) {
                                // GET_BT_MAC is listed in the DRIVE switch, so the MAC request
                                // goes out on the next pass.
                                E3XStateMachine.setCommunicationState(GET_BT_MAC);
                            } else if (initDone) {
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_GET_MAC: // Bluetooth MAC
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == GET_BT_MAC) {
                                // Only the init chain replies go through this length check; the
                                // later handlers read the response code without it.
                                if (newReceivedPacket.validatePacketLength()) {
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            // An ACK stores the MAC and moves on to the MMI
                                            // version read, which the next DRIVE pass sends.
                                            E3XMMIData.getInstance().setMac(newReceivedPacket.getMacAdress());
                                            E3XStateMachine.setCommunicationState(GET_MMI_VERSION);
                                            break;
                                        case NACK:
                                            // A NACK or CB7 to the MAC read ends the connection
                                            // through the pending disconnect, which DRIVE idle
                                            // announces on the following passes.
                                            setDisconnectPending(true);
                                            E3XApplication.getApplication().getMainActivity().runOnUiThread(new
                                                    Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                            break;
                                        case CB7:
                                            setDisconnectPending(true);
                                            E3XApplication.getApplication().getMainActivity().runOnUiThread(new
                                                    Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                            break;
                                    }
                                } else {
                                    handleInvalidPacketLength(newReceivedPacket);
                                }
                            }
                        }
                        break;
                    case CMD_GET_MMI_VERSION: // MMI version
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == GET_MMI_VERSION) {
                                if (newReceivedPacket.validatePacketLength()) {
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            // Only ACK is handled. Any other code leaves the state
                                            // at GET_MMI_VERSION, so the DRIVE switch sends the
                                            // same request on the next pass.
                                            E3XMMIData.getInstance().setMmiHWVersion(newReceivedPacket.getMmiHWVersion());
                                            E3XMMIData.getInstance().setMmiSWVersion(newReceivedPacket.getMmiSWVersion());
                                            E3XMMIData.getInstance().setMmiSWRevision(newReceivedPacket.getMmiSWRevision());
                                            E3XStateMachine.setCommunicationState(GET_COMPONENTS_VERSION);
                                            break;
                                    }
                                } else {
                                    handleInvalidPacketLength(newReceivedPacket);
                                }
                            }
                        }
                        break;
                    case CMD_GET_COMPONENTS_VERSION: // Components version
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == GET_COMPONENTS_VERSION) {
                                if (newReceivedPacket.validatePacketLength()) {
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            // Stores the versions reported for the left wheel, the
                                            // right wheel and the battery, then moves on to the
                                            // settings read.
                                            E3XMMIData.getInstance().setLeftWheelHWVersion(newReceivedPacket.getLeftWheelHWVersion());
                                            E3XMMIData.getInstance().setLeftWheelSWVersion(newReceivedPacket.getLeftWheelSWVersion());
                                            E3XMMIData.getInstance().setRightWheelHWVersion(newReceivedPacket.getRightWheelHWVersion());
                                            E3XMMIData.getInstance().setRightWheelSWVersion(newReceivedPacket.getRightWheelSWVersion());
                                            E3XMMIData.getInstance().setBattHWVersion(newReceivedPacket.getBattHWVersion());
                                            E3XMMIData.getInstance().setBattSWVersion(newReceivedPacket.getBattSWVersion());
                                            E3XStateMachine.setCommunicationState(GET_SYS_SETTINGS);
                                            break;
                                    }
                                } else {
                                    handleInvalidPacketLength(newReceivedPacket);
                                }
                            }
                        }
                        break;
                    case CMD_GET_SYS_SETTINGS: // System settings
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            // Any settings reply clears blockAllNavPackets, even one that arrives
                            // in the wrong state. Besides a Hello, this is the other way a blocked
                            // navigation resume can run again.
                            blockAllNavPackets = false;
                            if (E3XStateMachine.getCommunicationState() == GET_SYS_SETTINGS) {
                                if (newReceivedPacket.validatePacketLength()) {
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            E3XMMIData.getInstance().setDriveMode(newReceivedPacket.getCurrentDriveMode());
                                            E3XMMIData.getInstance().setLanguage(newReceivedPacket.getCurrentLanguage());
                                            E3XMMIData.getInstance().setSpeedPreselection(newReceivedPacket.getSpeedPreselection());
                                            // The chain continues to the info read both during
                                            // init and for the cyclic request. NAVI also lists
                                            // GET_SYS_INFO, so the chain completes in that mode
                                            // too.
                                            E3XStateMachine.setCommunicationState(GET_SYS_INFO);
                                            break;
                                    }
                                } else {
                                    handleInvalidPacketLength(newReceivedPacket);
                                }
                            }
                        }
                        break;
                    case CMD_GET_SYS_INFO: // System info
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == GET_SYS_INFO) {
                                if (newReceivedPacket.validatePacketLength()) {
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            E3XMMIData.getInstance().setTripKM(newReceivedPacket.getTripKM());
                                            E3XMMIData.getInstance().setCurrentSpeed(newReceivedPacket.getCurrentSpeed());
                                            E3XMMIData.getInstance().setRemainingRange(newReceivedPacket.getRemainingRange());
                                            E3XMMIData.getInstance().setSoc(newReceivedPacket.getCurrentSOC());
                                            E3XMMIData.getInstance().setBatteryCapacity(newReceivedPacket.getBatteryCapacity());
                                            E3XMMIData.getInstance().setNewErrorFlag(newReceivedPacket.getNewErrorFlag());
                                            E3XMMIData.getInstance().setSpeedEnabled(newReceivedPacket.getSpeedEnabledState());
                                            // Only this ACK refreshes the cyclic timer, so the 750
                                            // ms interval counts from the last successful info
                                            // reply.
                                            tsLastCyclicUpdate = System.currentTimeMillis();
                                            // During init the chain continues to the date read;
                                            // after init the cyclic chain ends here at IDLE.
                                            if (!initDone) {
                                                E3XStateMachine.setCommunicationState(GET_SYS_DATE);
                                            } else {
                                                E3XStateMachine.setCommunicationState(IDLE);
                                            }
                                            break;
                                    }
                                } else {
                                    handleInvalidPacketLength(newReceivedPacket);
                                }
                            }
                        }
                        break;
                    case CMD_GET_SYS_DATE: // System date
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == GET_SYS_DATE) {
                                if (newReceivedPacket.validatePacketLength()) {
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            E3XMMIData.getInstance().setMmiDate(newReceivedPacket.getMmiDate());
                                            Log.e("MMIDATA", E3XMMIData.getInstance().toString());
                                            /**
                                             * This will lead to a licensing response. After that, init is done!
                                             */
                                            E3XStateMachine.setCommunicationState(SEND_MPP_RQ);
                                            // The next DRIVE pass sends the license request, and
                                            // its reply sets initDone.
                                            break;
                                    }
                                } else {
                                    handleInvalidPacketLength(newReceivedPacket);
                                }
                            }
                        }
                        break;
                    case CMD_MPP_RQ: // MPP request
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_MPP_RQ) {
                                // Reply length is not validated for the license replies, and any
                                // code other than ACK leads to the key step.
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        /**
                                         * The MMI accepted the license request.
                                         */
                                        E3XLicenseManager.getInstance(E3XApplication.getApplication()).onLicensingResponseFromMMI(hash, silentLicCheck, -86);
                                        // An ACK reports the result with the same value as the key
                                        // ACK below, then clears the request so that idle does not
                                        // send it again.
                                        resetLicensingPending();
                                        // An ACK to the request finishes init without
                                        // sending the key.
                                        initDone = true;
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    default:
                                        /**
                                         * Need to send the license key.
                                         */
                                        E3XLicenseManager.getInstance(E3XApplication.getApplication()).setCurrentMMILicenseState(0);
                                        // The license state is set to 0 before the key goes out.
                                        // In DRIVE, the SEND_MPP_KEY state sends the hash as the
                                        // key on the next pass. In NAVI that state is not listed,
                                        // so it returns to IDLE and, with licensingPending still
                                        // set, the request is sent again.
                                        E3XStateMachine.setCommunicationState(SEND_MPP_KEY);
                                        break;
                                }
                            }
                        }
                        break;
                    case CMD_MPP_KEY: // MPP key
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_MPP_KEY) {
                                // An ACK reports the result with the same value as the request
                                // ACK; any other code reports 0.
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        /**
                                         * -> License on MMI/Slave is correct
                                         */
                                        E3XLicenseManager.getInstance(E3XApplication.getApplication()).onLicensingResponseFromMMI(hash, silentLicCheck, -86);
                                        break;
                                    default:
                                        /**
                                         * -> License on MMI/Slave is not correct. Inform the android app about the faulty key
                                         */
                                        E3XLicenseManager.getInstance(E3XApplication.getApplication()).onLicensingResponseFromMMI(hash, silentLicCheck, 0);
                                        break;
                                }
                                // The request flag is cleared for either result, so a rejected key
                                // is not sent again from idle.
                                resetLicensingPending();
                            }
                            // Any CMD_MPP_KEY reply ends init and returns to IDLE. The license
                            // result is reported only when it arrives in SEND_MPP_KEY.
                            initDone = true;
                            E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_CALL_ICON_ON: // Call icon on
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_CALL_ICON_ON) {
                                // An icon-on reply also clears showingPhoneInfoFullScreen, one of
                                // the two conditions that hold back the DRIVE navigation resume.
                                // Any call icon reply returns to IDLE, whatever the state.
                                setEnableIconCallPending(false);
                                showingPhoneInfoFullScreen = false;
                            }
                            E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_CALL_ICON_OFF: // Call icon off
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_CALL_ICON_OFF) {
                                setDisableIconCallPending(false);
                            }
                            E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_SET_AUTO_OFF: // Auto off
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            // The auto off reply is accepted with any response code, but it
                            // returns to IDLE only from SEND_DISABLE_AUTO_OFF. After that, REMOTE
                            // idle starts sending joystick packets.
                            if (E3XStateMachine.getCommunicationState() == SEND_DISABLE_AUTO_OFF) {
                                /** Nothing to do here -> just check for acknowledge */
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_REMOTE_START: // Enable remote
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_ENABLE_REMOTE) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        // The next REMOTE pass sends the auto off packet, and
                                        // after that the drive commands.
                                        E3XStateMachine.setCommunicationState(SEND_DISABLE_AUTO_OFF);
                                        // The mode switches to REMOTE only on ACK, and the
                                        // listener is told before the first joystick packet is
                                        // sent.
                                        E3XStateMachine.setOperationMode(REMOTE);
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteEnabled();
                                        break;
                                    case CB1:
                                    case CB4:
                                    // CB1, CB4 and NACK report that remote is not allowed and fall
                                    // back to DRIVE without touching the navigation flags.
                                    case NACK:
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteNotAllowed();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    case CB2:
                                        AL.e("E3X", "Remote Not aus!!!");
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onJoystickUseWhileEnableRemote();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        // CB2, CB5 and all other codes leave remote the same way.
                                        // With a navigation running, the uploads are re-armed and
                                        // the mode goes back to NAVI; otherwise a navigation stop
                                        // is queued and the mode goes to DRIVE.
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    case CB5:
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onTimeout();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    default:
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                }
                                // Any enable raised while the request was in flight is cleared
                                // here as well.
                                setEnableRemotePending(false);
                            } else if (initDone) {
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_REMOTE_STOP: // Disable remote
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_DISABLE_REMOTE) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }

                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    case CB1:
                                    case CB4:
                                    case NACK:
                                        // CB1, CB4 and NACK drop to DRIVE without re-arming
                                        // navigation, even when a route is running; the DRIVE
                                        // resume branch can start it again later.
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    case CB2:
                                        AL.e("E3X", "Remote Not aus!!!");
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteSafetySwitchOff();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    case CB5:
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onTimeout();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    default:
                                        // Other codes also fall back to DRIVE without touching the
                                        // navigation flags.
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                }
                                // The disable flag is cleared for every code, so a failed stop
                                // request is not repeated.
                                setDisableRemotePending(false);
                            }
                            // This also covers an ACK, whose branch sets no state of its own.
                            if (initDone) E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_REMOTE_JOYSTICK_COORDINATES: // Remote drive command
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_REMOTE_DRIVE_CMD) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    // An ACK returns to IDLE, so the next REMOTE pass sends the
                                    // latest coordinates.
                                    case ACK:
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case CB1:
                                    case CB4:
                                    case NACK:
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    case CB2:
                                        AL.e("E3X", "Remote Not aus!!!");
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteSafetySwitchOff();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    case CB5:
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onTimeout();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        if (SystemHelpers.isNavigationInProgress()) {
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setOperationMode(NAVI);
                                        } else {
                                            setStopNavPending(true);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                        }
                                        if (remoteEventInterface != null)
                                            remoteEventInterface.onRemoteDisabled();
                                        break;
                                    // An unlisted code leaves the state at SEND_REMOTE_DRIVE_CMD.
                                    // The REMOTE switch does not list that state, so the next pass
                                    // returns to IDLE, and the joystick packet is sent one pass
                                    // later.
                                    default:
                                        break;
                                }
                            } else {
                                AL.e("E3X", "Answer in wrong state!!!");
                            }
                        }
                        break;
                    case CMD_SPEED_ON: // Speed on
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_ENABLE_SPEED) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        // An ACK updates the stored speed state at once instead of
                                        // waiting for the next info reply; other codes notify the
                                        // main activity. The pending flag is cleared in both
                                        // cases, so the request is made only once.
                                        E3XMMIData.getInstance().setSpeedEnabled(true);
                                        break;
                                    default:
                                        E3XApplication.getApplication().getMainActivity().onEnableSpeedFailed();
                                        break;
                                }
                                setEnableSpeedPending(false);
                            }
                            if (initDone) E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_SPEED_OFF: // Speed off
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_DISABLE_SPEED) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        // Speed off has no failure notification; the stored state
                                        // changes only on ACK.
                                        E3XMMIData.getInstance().setSpeedEnabled(false);
                                        break;
                                    default:
                                        break;
                                }
                                setDisableSpeedPending(false);
                            }
                            if (initDone) E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_NAV_ARROW: // Arrow visual data
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                // The arrow upload gets two replies: one to the metadata in
                                // SEND_ARROW_META and one to the raw data in SEND_ARROW. CB3 to
                                // the metadata re-arms every upload but still goes on with the raw
                                // data, CB1 cancels the uploads, and NACK blocks the DRIVE resume
                                // and leaves navigation mode.
                                case SEND_ARROW_META:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            // An ACK to the metadata moves on to sending the
                                            // raw pixels on the next pass.
                                            E3XStateMachine.setCommunicationState(SEND_ARROW);
                                            break;
                                        case CB3:
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setCommunicationState(SEND_ARROW);
                                            break;
                                        case CB1:
                                            cancelAllPendingNavInfos();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case NACK:
                                            // blockAllNavPackets stays set until the next Hello or
                                            // settings reply, so DRIVE idle does not restart the
                                            // navigation right after this NACK.
                                            blockAllNavPackets = true;
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    break;
                                case SEND_ARROW:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case CB3:
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case CB1:
                                            cancelAllPendingNavInfos();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case NACK:
                                            blockAllNavPackets = true;
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            break;
                                        case CB6:
                                            synchronized (mmiImage) {
                                                // The destination flag stays pending after a CB6
                                                // reply and is uploaded again on later passes.
                                                if (mmiImage.getType() != ImageType.DESTINATION_REACHED_FLAG) {
                                                    setUpdateVisualAdvicePending(false);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Every raw data reply ends the upload. Only CB6 clears the
                                    // update flag, so any other code leads to a new upload.
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    break;
                                default:
                                    // A stray arrow reply in any other state returns to IDLE after
                                    // init and is ignored before it.
                                    if (initDone) {
                                        E3XStateMachine.setCommunicationState(IDLE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_NAV_NEXT_STREET_NAME: // Next street visual data
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                // Same two-step flow as the arrow: ACK or CB3 to the metadata
                                // leads on to the raw data, and only CB6 to the raw data clears
                                // the next street flag.
                                case SEND_NEXT_STREET_META:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            E3XStateMachine.setCommunicationState(SEND_NEXT_STREET);
                                            break;
                                        case CB3:
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setCommunicationState(SEND_NEXT_STREET);
                                            break;
                                        case CB1:
                                            cancelAllPendingNavInfos();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case NACK:
                                            blockAllNavPackets = true;
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }

                                    break;
                                case SEND_NEXT_STREET:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case CB3:
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case CB1:
                                            cancelAllPendingNavInfos();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case NACK:
                                            blockAllNavPackets = true;
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            break;
                                        case CB6:
                                            // CB6 is the only code that clears this upload
                                            // flag.
                                            setUpdateNextStreetNamePending(false);
                                            break;
                                        default:
                                            break;
                                    }
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    break;
                                default:
                                    if (initDone) {
                                        E3XStateMachine.setCommunicationState(IDLE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_NAV_CURRENT_STREET_NAME: // Current street visual data
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                // Same flow as the next street upload, with CB6 clearing the
                                // current street flag.
                                case SEND_CURRENT_STREET_META:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            E3XStateMachine.setCommunicationState(SEND_CURRENT_STREET);
                                            break;
                                        case CB3:
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setCommunicationState(SEND_CURRENT_STREET);
                                            break;
                                        case CB1:
                                            cancelAllPendingNavInfos();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case NACK:
                                            blockAllNavPackets = true;
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }

                                    break;
                                case SEND_CURRENT_STREET:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case CB3:
                                            makeAllNavInfosPending();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case CB1:
                                            cancelAllPendingNavInfos();
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                        case NACK:
                                            blockAllNavPackets = true;
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            break;
                                        case CB6:
                                            // CB6 is the only code that clears this upload
                                            // flag.
                                            setUpdateCurrentStreetNamePending(false);
                                            break;
                                        default:
                                            break;
                                    }
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    break;
                                default:
                                    if (initDone) {
                                        E3XStateMachine.setCommunicationState(IDLE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_CALL_FULLSCREEN_ON: // Fullscreen call on
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                case SEND_CALL_FS_ON:
                                    // The enable flag is cleared on any reply in SEND_CALL_FS_ON,
                                    // so a refused fullscreen is not retried. An ACK marks the
                                    // fullscreen as showing, forces DRIVE so that the image goes
                                    // through the DRIVE switch, and moves to ACK_CALL_FS_ON.
                                    setEnableFullscreenCallPending(false);
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            showingPhoneInfoFullScreen = true;
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            E3XStateMachine.setCommunicationState(ACK_CALL_FS_ON);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_CALL_FULLSCREEN_OFF: // Fullscreen call off
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                case SEND_CALL_FS_OFF:
                                    // The response code is not read: any reply in SEND_CALL_FS_OFF
                                    // ends the fullscreen. The mode then returns to NAVI with all
                                    // uploads re-armed when a navigation is running; otherwise a
                                    // navigation stop is queued.
                                    setDisableFullscreenCallPending(false);
                                    showingPhoneInfoFullScreen = false;
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    if (SystemHelpers.isNavigationInProgress()) {
                                        makeAllNavInfosPending();
                                        E3XStateMachine.setOperationMode(NAVI);
                                    } else {
                                        setStopNavPending(true);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_SMS_FULLSCREEN_ON: // Fullscreen sms on
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                case SEND_SMS_FS_ON:
                                    // Mirrors the call fullscreen handling: the flag is cleared on
                                    // any reply, and an ACK forces DRIVE and starts the SMS image
                                    // upload.
                                    setEnableFullscreenSmsPending(false);
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            showingPhoneInfoFullScreen = true;
                                            E3XStateMachine.setOperationMode(DRIVE);
                                            E3XStateMachine.setCommunicationState(ACK_SMS_FS_ON);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_SMS_FULLSCREEN_OFF: // Fullscreen sms off
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                case SEND_SMS_FS_OFF:
                                    // Mirrors the call fullscreen off handling, including the
                                    // return to NAVI or the queued navigation stop.
                                    setDisableFullscreenSmsPending(false);
                                    showingPhoneInfoFullScreen = false;
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    if (SystemHelpers.isNavigationInProgress()) {
                                        makeAllNavInfosPending();
                                        E3XStateMachine.setOperationMode(NAVI);
                                    } else {
                                        setStopNavPending(true);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_SMS_ICON_ON: // Sms icon on
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_SMS_ICON_ON) {
                                setEnableIconSmsPending(false);
                                // As with the call icon, an SMS icon-on reply ends
                                // showingPhoneInfoFullScreen.
                                showingPhoneInfoFullScreen = false;
                            }
                            E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_SMS_ICON_OFF: // Sms icon off
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_SMS_ICON_OFF) {
                                setDisableIconSmsPending(false);
                            }
                            E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_CALL_IMG: // Caller name px data
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                case SEND_CALL_IMG_META:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        // An ACK to the image size moves to SEND_CALL_IMG, which
                                        // the DRIVE switch turns into the raw data packet on the
                                        // next pass; any other code abandons the upload.
                                        case ACK:
                                            E3XStateMachine.setCommunicationState(SEND_CALL_IMG);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    break;
                                case SEND_CALL_IMG:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case CB6:
                                            // After CB6, the display duration is read in seconds
                                            // and a timer raises the fullscreen disable when it
                                            // runs out; for example, a preference of 8 gives an
                                            // 8000 ms timer. Any other code starts no timer.
                                            int timerValue = E3XApplication.getApplication().getAppPrefs().getIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_phone_display_duration), PHONE_INFO_DEFAULT_FULLSCREEN_TIME);
                                            /**
                                             * Ends the fullscreen after the display duration
                                             */
                                            new MyTimer(timerValue * 1000, false, () -> setDisableFullscreenCallPending(true)).start();
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    // Every raw data reply returns to IDLE, whatever its code.
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    break;
                                default:
                                    if (initDone) {
                                        E3XStateMachine.setCommunicationState(IDLE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_SMS_IMG: // Sms sender name px data
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            switch (E3XStateMachine.getCommunicationState()) {
                                case SEND_SMS_IMG_META:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case ACK:
                                            E3XStateMachine.setCommunicationState(SEND_SMS_IMG);
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    break;
                                case SEND_SMS_IMG:
                                    switch (newReceivedPacket.getResponseCode()) {
                                        case CB6:
                                            // Same timer as for calls, but it raises the SMS
                                            // fullscreen disable.
                                            int timerValue = E3XApplication.getApplication().getAppPrefs().getIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_phone_display_duration), PHONE_INFO_DEFAULT_FULLSCREEN_TIME);
                                            new MyTimer(timerValue * 1000, false, new MyTimer.MyTimerListener() {
                                                @Override
                                                public void timerExceeded() {
                                                    setDisableFullscreenSmsPending(true);
                                                }
                                            }).start();
                                            break;
                                        default:
                                            E3XStateMachine.setCommunicationState(IDLE);
                                            break;
                                    }
                                    E3XStateMachine.setCommunicationState(IDLE);
                                    break;
                                default:
                                    if (initDone) {
                                        E3XStateMachine.setCommunicationState(IDLE);
                                    }
                                    break;
                            }
                        }
                        break;
                    case CMD_NAV_START: // Start navigation
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_START_NAV) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    // An ACK switches to NAVI; when the start came from the resume
                                    // branch, the upload flags were already raised before it was
                                    // sent. CB3 also re-arms the uploads. NACK blocks the resume
                                    // and stays in DRIVE, while other codes stay in DRIVE without
                                    // blocking, so the resume branch may try again.
                                    case ACK:
                                        E3XStateMachine.setOperationMode(NAVI);
                                        break;
                                    case CB3:
                                        E3XStateMachine.setOperationMode(NAVI);
                                        makeAllNavInfosPending();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case NACK:
                                        blockAllNavPackets = true;
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    default:
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                }
                                // The start flag is cleared for every code.
                                setStartNavPending(false);
                            }
                            if (initDone) E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_NAV_STOP: // Stop navigation
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_STOP_NAV) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    // Only ACK or NACK leaves navigation mode; any other code sets
                                    // NAVI, even when the stop was sent from DRIVE.
                                    case ACK:
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    case NACK:
                                        blockAllNavPackets = true;
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    default:
                                        E3XStateMachine.setOperationMode(NAVI);
                                        break;
                                }
                                // Cleared for every code, so a stop answered with another code is
                                // not resent.
                                setStopNavPending(false);
                            }
                            if (initDone) E3XStateMachine.setCommunicationState(IDLE);
                        }
                        break;
                    case CMD_NAV_DISTANCE_TURN: // Distance to next advice
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            // Only the first step of the chain is handled here; a reply in any
                            // other state returns to IDLE after init.
                            if (E3XStateMachine.getCommunicationState() == SEND_DIST2_TURN_VALUE) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        // An ACK chains directly to the distance to
                                        // destination packet, without passing through IDLE.
                                        E3XStateMachine.setCommunicationState(SEND_DIST2DEST_VALUE);
                                        break;
                                    // CB3 re-arms all uploads and CB1 cancels them, and both end
                                    // the chain at IDLE; NACK also leaves navigation mode.
                                    case CB3:
                                        makeAllNavInfosPending();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case CB1:
                                        cancelAllPendingNavInfos();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case NACK:
                                        blockAllNavPackets = true;
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    default:
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                }
                            } else if (initDone) {
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_NAV_DISTANCE_DESTINATION: // Distance to destination
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            // The second step of the chain is handled like the first; an ACK moves
                            // on to the time value.
                            if (E3XStateMachine.getCommunicationState() == SEND_DIST2DEST_VALUE) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        E3XStateMachine.setCommunicationState(SEND_TIME2DEST_VALUE);
                                        break;
                                    case CB3:
                                        makeAllNavInfosPending();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case CB1:
                                        cancelAllPendingNavInfos();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case NACK:
                                        blockAllNavPackets = true;
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    default:
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                }
                            } else if (initDone) {
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_NAV_TIME_DESTINATION_MINUTES: // Time to destination
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            if (E3XStateMachine.getCommunicationState() == SEND_TIME2DEST_VALUE) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    case ACK:
                                        // Only this ACK ends the chain successfully. Any code but
                                        // CB1 leaves the flag set, so NAVI idle starts the whole
                                        // chain again from the distance to turn.
                                        setUpdateDistAndTimeValuesPending(false);
                                        break;
                                    case CB3:
                                        makeAllNavInfosPending();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case CB1:
                                        cancelAllPendingNavInfos();
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        break;
                                    case NACK:
                                        blockAllNavPackets = true;
                                        E3XStateMachine.setCommunicationState(IDLE);
                                        E3XStateMachine.setOperationMode(DRIVE);
                                        break;
                                    default:
                                        /** Error State -> just return to IDLE */
                                        break;
                                }
                                // Every reply to the last step returns to IDLE, including ACK,
                                // whose branch sets no state of its own.
                                E3XStateMachine.setCommunicationState(IDLE);
                            } else if (initDone) {
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_DISCONNECT: // Disconnect announcement
                        synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                            // A pending disconnect forces IDLE at the start of every DRIVE pass,
                            // so the state is SEND_DISCONNECT_MSG only between building the
                            // announcement and reading the reply in that same pass.
                            if (E3XStateMachine.getCommunicationState() == SEND_DISCONNECT_MSG) {
                                switch (newReceivedPacket.getResponseCode()) {
                                    // Only an ACK ends the link here. Any other reply keeps
                                    // the announcement repeating until the 2000 ms limit.
                                    case ACK:
                                        stopCommunication();
                                        // The link is stopped before the main activity is told
                                        // that the intended disconnect has finished.
                                        E3XApplication.getApplication().getMainActivity().intendedDisconnectCompleted();
                                        break;
                                    default:
                                        break;
                                }
                            } else if (initDone) {
                                E3XStateMachine.setCommunicationState(IDLE);
                            }
                        }
                        break;
                    case CMD_ERROR: // Error packet
                        AL.d("E3X", "Received ERROR Packet: " + DataHelpers.byteArrayToHexString(newReceivedPacket.getData()));
                        /**
                         * Only handled after init, as this is also received while init is running
                         */
                        if (initDone) {
                            // Errors before initDone are ignored. After init, the mode before the
                            // error is remembered so that the remote listener is told only when
                            // remote was active. Pending flags stay as they are, so DRIVE idle
                            // picks up any queued work on the next pass.
                            synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
                                E3XStateMachine.E3XOperationMode modeBeforeError = E3XStateMachine.getOperationMode();
                                E3XStateMachine.setOperationMode(DRIVE);
                                E3XStateMachine.setCommunicationState(IDLE);
                                if (modeBeforeError == REMOTE) {
                                    if (remoteEventInterface != null) remoteEventInterface.onRemoteDisabled();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Tries to prepare the part of the packet that includes the image metadata.
         */
        private E3XDatagramPacket tryToPrepareNavArrowMetaPacket() {
            // Reads the buffer length under the lock; a missing or empty arrow buffer sends
            // nothing and returns to IDLE for this pass.
            short len = 0;
            synchronized (mmiImage) {
                if (mmiImage.getNavArrowPXData() != null) {
                    len = (short) mmiImage.getNavArrowPXData().length;
                }
            }
            if (len > 0) {
                // At most MAX_IMAGE_BYTES = 2046 bytes are sent. A larger image is only logged, and the
                // state drops back to IDLE.
                if (len <= ImageData.MAX_IMAGE_BYTES) {
                    synchronized (mmiImage) {
                        // The array captured here is what SEND_ARROW later sends. The raw data
                        // therefore matches the length just announced, even if a newer bitmap is
                        // stored in between as a new array.
                        pendingNavArrowPXData = mmiImage.getNavArrowPXData();
                    }
                    E3XStateMachine.setCommunicationState(SEND_ARROW_META);
                    // The fourth argument is false here and for every image type except the
                    // WHATSAPP_INFO case in the SMS helper.
                    E3XDatagramPacket tmp = buildImageMetaPacket(CMD_NAV_ARROW, len, true, false);
                    AL.i("E3X", "Will send Nav Arrow Metadata with bytes: " + len);
                    return tmp;
                } else {
                    // An oversized image sends nothing; the state goes to IDLE and null is
                    // returned to the pass.
                    AL.e("E3X", "Image too big!!!");
                    E3XStateMachine.setCommunicationState(IDLE);
                }
            } else {
                E3XStateMachine.setCommunicationState(IDLE);
            }
            return null;
        }

        /**
         * Tries to prepare the part of the packet that includes the image metadata.
         */
        private E3XDatagramPacket tryToPrepareCurrentStreetMetaPacket() {
            // Same pattern as the arrow helper, for the current street buffer; the array captured
            // here feeds SEND_CURRENT_STREET.
            short len = 0;
            synchronized (mmiImage) {
                if (mmiImage.getCurrentStreetNamePXData() != null) {
                    len = (short) mmiImage.getCurrentStreetNamePXData().length;
                }
            }
            if (len > 0) {
                if (len <= ImageData.MAX_IMAGE_BYTES) {
                    synchronized (mmiImage) {
                        pendingCurrentStreetNamePXData = mmiImage.getCurrentStreetNamePXData();
                    }
                    E3XStateMachine.setCommunicationState(SEND_CURRENT_STREET_META);
                    E3XDatagramPacket tmp = buildImageMetaPacket(CMD_NAV_CURRENT_STREET_NAME, len, true, false);
                    AL.i("E3X", "Will send current street name Metadata with bytes: " + len);
                    return tmp;
                } else {
                    AL.e("E3X", "Image too big!!!");
                    E3XStateMachine.setCommunicationState(IDLE);
                }
            } else {
                E3XStateMachine.setCommunicationState(IDLE);
            }
            return null;
        }

        /**
         * Tries to prepare the part of the packet that includes the image metadata.
         */
        private E3XDatagramPacket tryToPrepareNextStreetMetaPacket() {
            // Same pattern for the next street buffer; the array captured here feeds
            // SEND_NEXT_STREET.
            short len = 0;
            synchronized (mmiImage) {
                if (mmiImage.getNextStreetNamePXData() != null) {
                    len = (short) mmiImage.getNextStreetNamePXData().length;
                }
            }
            if (len > 0) {
                if (len <= ImageData.MAX_IMAGE_BYTES) {
                    synchronized (mmiImage) {
                        pendingNextStreetNamePXData = mmiImage.getNextStreetNamePXData();
                    }
                    E3XStateMachine.setCommunicationState(SEND_NEXT_STREET_META);
                    E3XDatagramPacket tmp = buildImageMetaPacket(CMD_NAV_NEXT_STREET_NAME, len, true, false);
                    AL.i("E3X", "Will send next street name Metadata with bytes: " + len);
                    return tmp;
                } else {
                    AL.e("E3X", "Image too big!!!");
                    E3XStateMachine.setCommunicationState(IDLE);
                }
            } else {
                E3XStateMachine.setCommunicationState(IDLE);
            }
            return null;
        }

        /**
         * Tries to prepare the part of the packet that includes the image metadata.
         */
        private E3XDatagramPacket tryToPrepareCallerNameMetaPacket() {
            // Same pattern for the caller image, reached from ACK_CALL_FS_ON in DRIVE. With no
            // usable image, the state falls to IDLE and no image is sent for this fullscreen.
            short len = 0;
            synchronized (mmiImage) {
                if (mmiImage.getCallInfoPXData() != null) {
                    len = (short) mmiImage.getCallInfoPXData().length;
                }
            }
            if (len > 0) {
                if (len <= ImageData.MAX_IMAGE_BYTES) {
                    synchronized (mmiImage) {
                        pendingCallerNamePXData = mmiImage.getCallInfoPXData();
                    }
                    E3XStateMachine.setCommunicationState(SEND_CALL_IMG_META);
                    E3XDatagramPacket tmp = buildImageMetaPacket(CMD_CALL_IMG, len, true, false);
                    AL.i("E3X", "Will send call name Metadata with bytes: " + len);
                    return tmp;
                } else {
                    AL.e("E3X", "Image too big!!!");
                    E3XStateMachine.setCommunicationState(IDLE);
                }
            } else {
                E3XStateMachine.setCommunicationState(IDLE);
            }
            return null;
        }

        /**
         * Tries to prepare the part of the packet that includes the image metadata.
         */
        private E3XDatagramPacket tryToPrepareSmsNameMetaPacket() {
            short len = 0;
            boolean isWhatsAppInfo = false;
            // The SMS buffer is preferred, and the WHATSAPP_INFO buffer is used only when the SMS
            // buffer is null. With both filled, the SMS image goes now and the other stays stored
            // for a later fullscreen.
            synchronized (mmiImage) {
                if (mmiImage.getSmsInfoPXData() != null) {
                    len = (short) mmiImage.getSmsInfoPXData().length;
                } else if (mmiImage.getWhatsAppInfoPXData() != null) {
                    len = (short) mmiImage.getWhatsAppInfoPXData().length;
                    isWhatsAppInfo = true;
                }
            }
            if (len > 0) {
                E3XDatagramPacket sendNextPacket = null;
                if (len <= ImageData.MAX_IMAGE_BYTES) {
                    // Unlike the other image types, the chosen buffer is emptied after capture, so
                    // each message image is sent only once.
                    synchronized (mmiImage) {
                        if (isWhatsAppInfo) {
                            pendingSMSSenderPXData = mmiImage.getWhatsAppInfoPXData();
                            mmiImage.setWhatsAppInfoPXData(null);
                        } else {
                            pendingSMSSenderPXData = mmiImage.getSmsInfoPXData();
                            mmiImage.setSmsInfoPXData(null);
                        }
                    }
                    E3XStateMachine.setCommunicationState(SEND_SMS_IMG_META);
                    sendNextPacket = buildImageMetaPacket(CMD_SMS_IMG, len, true, isWhatsAppInfo);
                    AL.i("E3X", "Will send sms name Metadata with bytes: " + len);
                } else {
                    // When the image is too big, the buffer is not emptied and null is returned.
                    AL.e("E3X", "Image too big!!!");
                    E3XStateMachine.setCommunicationState(IDLE);
                }
                return sendNextPacket;
            } else {
                E3XStateMachine.setCommunicationState(IDLE);
            }
            return null;
        }
    }

}
