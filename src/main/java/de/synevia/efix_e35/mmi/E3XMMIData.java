/*
 * Holds the last known state of the connected MMI unit as one shared instance: versions, trip,
 * speed, charge, range, drive mode and language. Getters and setters are synchronized on the
 * instance. Charge level, battery capacity and remaining range are mirrored into app preferences
 * whenever they change, and resetValues reloads them, so these three survive a reset while the
 * other fields return to INVALID or defaults. Two static helpers turn a charge percentage into an
 * estimated charge time and run time in minutes.
 */
package de.synevia.efix_e35.mmi;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;

import java.util.Date;
import java.util.Observable;

public class E3XMMIData extends Observable{

	/**
	 * A sentinel for values not yet received. It is negative, so the getters that clamp negative
	 * values keep it unchanged.
	 */
	public static final int INVALID = -9999;

	public static final int MAX_CHARGE_TIME_MINUTES_6AH = (6 * 60);
	public static final int MAX_CHARGE_TIME_MINUTES_7_5_AH = (7 * 60);
	
	public static final int MAX_DECHARGE_TIME_MINUTES = (18 * 100);
	public static final int DECHARGE_SAFETY_BUFFER = 30;
	
	/**
	 * Static, so calcRemainingChargeTime can read it without an instance; it is written through
	 * the instance setters and resetValues.
	 */
	private static int batteryCapacity;
	
	public enum Language {
		DE, EN, FR;

	}

	public enum DriveMode {
		STANDARD, ECO, SPORT, SPEED, INDIVIDUAL, EXTERN, NOT_DEF;

	}
	
	private static E3XMMIData mInstance;
	
	/**
	 * Lazy singleton without locking; the constructor is also public, so other instances can be
	 * made.
	 */
	public static E3XMMIData getInstance(){
		if (mInstance == null) {
			mInstance = new E3XMMIData();
		}
		return mInstance;
	}


	private String mac;
	private int mmiHWVersion;
	private int mmiSWVersion;
	private int mmiSWRevision;
	private int leftWheelHWVersion;
	private int leftWheelSWVersion;
	private int rightWheelHWVersion;
	private int rightWheelSWVersion;
	private int battHWVersion;
	private int battSWVersion;
	private int tripKM;
	private int currentSpeed;
	private int remainingRange;
	private int soc;
	private boolean newErrorFlag;
	private boolean speedEnabled;
	private java.util.Date mmiDate;
	private DriveMode driveMode;
	private int speedPreselection;
	private Language language;

	public void resetValues() {
		this.mac = "";
		// Charge level, capacity and remaining range fall back to INVALID when no saved preference
		// exists.
		this.soc = E3XApplication.getApplication().getAppPrefs().getIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_last_soc), INVALID);
		this.batteryCapacity = E3XApplication.getApplication().getAppPrefs().getIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_last_capa), INVALID);
		this.mmiHWVersion = INVALID;
		this.mmiSWVersion = INVALID;
		this.mmiSWRevision = INVALID;
		this.leftWheelHWVersion = INVALID;
		this.leftWheelSWVersion = INVALID;
		this.rightWheelHWVersion = INVALID;
		this.rightWheelSWVersion = INVALID;
		this.battHWVersion = INVALID;
		this.battSWVersion = INVALID;
		this.tripKM = INVALID;
		this.currentSpeed = INVALID;
		this.remainingRange = E3XApplication.getApplication().getAppPrefs().getIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_last_rem_range), INVALID);
		this.newErrorFlag = false;
		this.speedEnabled = false;
		this.mmiDate = new Date();
		this.driveMode = DriveMode.NOT_DEF;
		this.speedPreselection = INVALID;
		this.language = Language.DE;
	}

	public E3XMMIData() {
		resetValues();
	}

	@Override
	public String toString() {
		return String
				.format("E3XMMIData:\n"
						+ "mac: %s\n"
						+ "mmiHWVersion: %s\n"
						+ "mmiSWVersion: %s\n"
						+ "mmiSWRevision: %s\n"
						+ "leftWheelHWVersion: %s\n"
						+ "leftWheelSWVersion: %s\n"
						+ "rightWheelHWVersion: %s\n"
						+ "rightWheelSWVersion: %s\n"
						+ "battHWVersion: %s\n"
						+ "battSWVersion: %s\n"
						+ "tripKM: %s\n"
						+ "currentSpeed: %s\n"
						+ "remainingRange: %s\n"
						+ "soc: %s\n"
						+ "newErrorFlag: %s\n"
						+ "speedEnabled: %s\n"
						+ "mmiDate: %s\n"
						+ "driveMode: %s\n"
						+ "speedPreselection: %s\n"
						+ "language: %s",
						new Object[] { mac, mmiHWVersion, mmiSWVersion, mmiSWRevision, leftWheelHWVersion, leftWheelSWVersion,
								rightWheelHWVersion, rightWheelSWVersion, battHWVersion, battSWVersion, tripKM, currentSpeed,
								remainingRange, soc, newErrorFlag, speedEnabled, mmiDate, driveMode, speedPreselection, language });

	}

	public synchronized int getSoc() {
		// Any negative value, INVALID included, is returned as INVALID.
		if (soc < 0) {
			soc = INVALID;
		}
		return soc;
	}
	
	public synchronized void setSoc(int soc) {
		// The preference is written only when the value changes, which avoids repeated writes for
		// identical updates.
		if (this.soc != soc) {
			E3XApplication.getApplication().getAppPrefs().saveIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_last_soc), soc);
		}

		this.soc = soc;
	}
	
	public synchronized int getBatteryCapacity() {
		if (batteryCapacity < 0) {
			batteryCapacity = INVALID;
		}
		return batteryCapacity;
	}

	public synchronized void setBatteryCapacity(int batteryCapacity) {
		if (this.batteryCapacity != batteryCapacity) {
			E3XApplication.getApplication().getAppPrefs().saveIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_last_capa), batteryCapacity);
		}

		this.batteryCapacity = batteryCapacity;
	}
	
	public synchronized String getMac() {
		return mac;
	}

	public synchronized void setMac(String mac) {
		this.mac = mac;
	}

	public synchronized int getMmiHWVersion() {
		return mmiHWVersion;
	}

	public synchronized void setMmiHWVersion(int mmiHWVersion) {
		this.mmiHWVersion = mmiHWVersion;
	}

	public synchronized int getMmiSWVersion() {
		return mmiSWVersion;
	}

	public synchronized void setMmiSWVersion(int mmiSWVersion) {
		this.mmiSWVersion = mmiSWVersion;
	}

	public synchronized int getMmiSWRevision() {
		return mmiSWRevision;
	}

	public synchronized void setMmiSWRevision(int mmiSWRevision) {
		this.mmiSWRevision = mmiSWRevision;

		// The saved string joins the stored SW version and this revision, for example version 3
		// and revision 12 give "3V12". setMmiSWVersion must therefore run first, or the string
		// carries the old version.
		E3XApplication.getApplication().getAppPrefs().saveStringPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_swVersion), "" + mmiSWVersion + "V" + this.mmiSWRevision);
	}

	public synchronized int getLeftWheelHWVersion() {
		return leftWheelHWVersion;
	}

	public synchronized void setLeftWheelHWVersion(int leftWheelHWVersion) {
		this.leftWheelHWVersion = leftWheelHWVersion;
	}

	public synchronized int getLeftWheelSWVersion() {
		return leftWheelSWVersion;
	}

	public synchronized void setLeftWheelSWVersion(int leftWheelSWVersion) {
		this.leftWheelSWVersion = leftWheelSWVersion;
	}

	public synchronized int getRightWheelHWVersion() {
		return rightWheelHWVersion;
	}

	public synchronized void setRightWheelHWVersion(int rightWheelHWVersion) {
		this.rightWheelHWVersion = rightWheelHWVersion;
	}

	public synchronized int getRightWheelSWVersion() {
		return rightWheelSWVersion;
	}

	public synchronized void setRightWheelSWVersion(int rightWheelSWVersion) {
		this.rightWheelSWVersion = rightWheelSWVersion;
	}

	public synchronized int getBattHWVersion() {
		return battHWVersion;
	}

	public synchronized void setBattHWVersion(int battHWVersion) {
		this.battHWVersion = battHWVersion;
	}

	public synchronized int getBattSWVersion() {
		return battSWVersion;
	}

	public synchronized void setBattSWVersion(int battSWVersion) {
		this.battSWVersion = battSWVersion;
	}

	public synchronized int getTripKM() {
		return tripKM;
	}

	public synchronized void setTripKM(int tripKM) {
		this.tripKM = tripKM;
	}

	public synchronized int getCurrentSpeed() {
		return currentSpeed;
	}

	public synchronized void setCurrentSpeed(int currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	public synchronized int getRemainingRange() {
		return remainingRange;
	}

	public synchronized void setRemainingRange(int remainingRange) {
		if (this.remainingRange != remainingRange) {
			E3XApplication.getApplication().getAppPrefs().saveIntPreference(E3XApplication.getApplication().getString(R.string.pref_key_mmi_last_rem_range), remainingRange);
		}
		this.remainingRange = remainingRange;
	}

	public synchronized boolean isNewErrorFlag() {
		return newErrorFlag;
	}

	public synchronized void setNewErrorFlag(boolean newErrorFlag) {
		this.newErrorFlag = newErrorFlag;
	}

	public synchronized boolean isSpeedEnabled() {
		return speedEnabled;
	}

	public synchronized void setSpeedEnabled(boolean speedEnabled) {
		this.speedEnabled = speedEnabled;
	}

	public synchronized java.util.Date getMmiDate() {
		return mmiDate;
	}

	public synchronized void setMmiDate(java.util.Date mmiDate) {
		this.mmiDate = mmiDate;
	}

	public synchronized DriveMode getDriveMode() {
		return driveMode;
	}

	public synchronized void setDriveMode(DriveMode driveMode) {
		this.driveMode = driveMode;
	}

	public synchronized int getSpeedPreselection() {
		return speedPreselection;
	}

	public synchronized void setSpeedPreselection(int speedPreselection) {
		this.speedPreselection = speedPreselection;
	}

	public synchronized Language getLanguage() {
		return language;
	}

	public synchronized void setLanguage(Language language) {
		this.language = language;
	}
	
	/**
	 * Reads the static battery capacity: 60 or less, INVALID included, uses the 6-hour maximum,
	 * and anything above uses 7 hours. Example with capacity 50 and soc 37: the factor is 0.63,
	 * 0.63 times 360 truncates to 226, and 226 divided by 15 rounds to 15, giving 225 minutes.
	 */
	public static int calcRemainingChargeTime(int soc) {
		int maxChargeTime = 0;
		double deltaSocFactor = 0.0;
		if (batteryCapacity <= 60) {
			maxChargeTime = MAX_CHARGE_TIME_MINUTES_6AH;
			deltaSocFactor = 1.0 - (soc*0.01);
		} else {
			maxChargeTime = MAX_CHARGE_TIME_MINUTES_7_5_AH;
			deltaSocFactor = 1.0 - (soc*0.01);
		}
		// rounded to quarter hours
		return (int) Math.round((int) (deltaSocFactor * maxChargeTime) / 15.0) * 15;
	}
	
	/**
	 * Scales 1800 minutes by the charge percentage and subtracts the 30-minute buffer; for example
	 * soc 50 gives 870, while soc 0 gives -30.
	 */
	public static int calcRemainingRunTime(int soc) {
		return (int)(MAX_DECHARGE_TIME_MINUTES * (soc*0.01) - DECHARGE_SAFETY_BUFFER);
	}
}
