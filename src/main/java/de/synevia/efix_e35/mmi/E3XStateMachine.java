/*
 * Keeps the current communication step and operation mode with the MMI in static fields shared by
 * all threads, plus one monitor object. Threads wait on that monitor in waitForIdleState and are
 * woken when a setter moves the state to IDLE. init puts the machine in INIT and DRIVE mode.
 */
package de.synevia.efix_e35.mmi;

public class E3XStateMachine {

	
	public enum E3XCommunicationState {
		INIT, GET_BT_MAC, GET_MMI_VERSION, GET_COMPONENTS_VERSION, GET_SYS_SETTINGS, GET_SYS_INFO, GET_SYS_DATE, SEND_MPP_RQ, SEND_MPP_KEY,
		IDLE, SEND_HELLO, SEND_DISCONNECT_MSG, SEND_ENABLE_SPEED, SEND_DISABLE_SPEED, SEND_DISABLE_AUTO_OFF, SEND_ENABLE_REMOTE, SEND_DISABLE_REMOTE, SEND_REMOTE_DRIVE_CMD,
		SEND_START_NAV, SEND_STOP_NAV, SEND_DIST2DEST_VALUE, SEND_TIME2DEST_VALUE, SEND_DIST2_TURN_VALUE, SEND_CURRENT_STREET_META, SEND_NEXT_STREET_META, SEND_ARROW_META,
		SEND_CURRENT_STREET, SEND_NEXT_STREET, SEND_ARROW,
		SEND_CALL_FS_ON, ACK_CALL_FS_ON, SEND_CALL_IMG_META, SEND_CALL_IMG, SEND_CALL_ICON_ON, SEND_CALL_FS_OFF, SEND_CALL_ICON_OFF,
		SEND_SMS_FS_ON, ACK_SMS_FS_ON, SEND_SMS_IMG_META, SEND_SMS_IMG, SEND_SMS_ICON_ON, SEND_SMS_FS_OFF, SEND_SMS_ICON_OFF;
	}
	
	public enum E3XOperationMode {
		DRIVE, NAVI, REMOTE;
	}
	
	/**
	 * Starts at IDLE until init is called. Only init writes it while holding the monitor.
	 */
	private static E3XCommunicationState communicationState = E3XCommunicationState.IDLE;
	private static E3XOperationMode operationMode = E3XOperationMode.DRIVE;
	private static final Object communicationStateMonitor = new Object();

	public static E3XCommunicationState getCommunicationState() {
		return communicationState;
	}
	
	public static void init() {
		synchronized (getCommunicationStateMonitor()) {			
			communicationState = E3XCommunicationState.INIT;
			operationMode = E3XOperationMode.DRIVE;
		}
	}

	public static void setCommunicationState(E3XCommunicationState communicationState) {
		E3XStateMachine.communicationState = communicationState;
		// notifyAll needs the caller to own communicationStateMonitor, so IDLE must be set from
		// inside a synchronized block on getCommunicationStateMonitor().
		if (communicationState == E3XCommunicationState.IDLE) {
			communicationStateMonitor.notifyAll();
		}
	}
	
	public static void setOperationMode(E3XOperationMode operationMode) {
		E3XStateMachine.operationMode = operationMode;
	}

	public static E3XOperationMode getOperationMode() {
		return operationMode;
	}

	public static Object getCommunicationStateMonitor() {
		return communicationStateMonitor;
	}
	
	/**
	 * Waits up to one second on the monitor for the
	 * communication state to turn IDLE.
	 */
	public static void waitForIdleState() {
		synchronized (E3XStateMachine.getCommunicationStateMonitor()) {
			// The state is checked only once, so the method may return after the one-second
			// timeout, or after an early wake-up, while the state is still not IDLE; callers must
			// check the state again themselves.
			if (E3XStateMachine.getCommunicationState() != E3XStateMachine.E3XCommunicationState.IDLE) {
				try {
					E3XStateMachine.getCommunicationStateMonitor().wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// kept for the caller to see
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
