/*
 * Runs the remote-driving screen: after a PIN is accepted, the user starts remote mode and steers
 * either with an on-screen joystick or by tilting the device. Both inputs are scaled by a speed
 * factor from the seek bar and sent as an x/y pair to E3XCommunication. Remote-mode callbacks from
 * RemoteEventInterface zero the coordinates and refresh the view through updateFragment.
 * updateFragment mirrors E3XStateMachine's operation mode into localEnabledState, and every input
 * path checks that flag together with mActiveControlMode before sending anything. Leaving the
 * screen, by pausing or hiding, always requests that remote mode be disabled and stops the
 * accelerometer.
 */
package de.synevia.efix_e35.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.helpers.MyTimer;
import de.synevia.efix_e35.helpers.OKDialog;
import de.synevia.efix_e35.helpers.PINInputDialog;
import de.synevia.efix_e35.helpers.TwoButtonDialog;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XMMIData;
import de.synevia.efix_e35.mmi.E3XStateMachine;
import de.synevia.efix_e35.remote.Joystick;
import de.synevia.efix_e35.remote.MyBlueButton;
import de.synevia.efix_e35.remote.RemoteEventInterface;
import de.synevia.log.AL;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RemoteFragment extends Fragment implements Joystick.JoystickListener, RemoteEventInterface, SensorEventListener {


    /**
     * Delay in milliseconds before the timer in onRemoteSafetySwitchOff requests remote mode again
     * after the user picks restart.
     */
    public static final int TIME_TO_RESTART_REMOTE = 3000;
    /**
     * Half-width of the square around the motion button's touch point, inside which the touch
     * counts as holding the button; Y_BORDER is the vertical counterpart.
     */
    private static final int X_BORDER = 130;
    private static final int Y_BORDER = 130;

    private static RemoteFragment mInstance;
    /**
     * Set in onResume and cleared in onPause; the restart timer checks it so it does not re-enable
     * remote mode while the fragment is paused.
     */
    private boolean isForeground = false;

    private enum ControlMode {
        JOYSTICK, MOTION,
    }

    /**
     * Selects which input source may send coordinates; onMovedEvent and onSensorChanged each send
     * only when their own mode is active.
     */
    private ControlMode mActiveControlMode = ControlMode.JOYSTICK;

    private Joystick mJoystick;
    private TextView tvRemainingRunTime;
    private TextView mTVSlow;
    private TextView mTVFast;
    private TextView mTVPress;

    private TextView mJoystickText;
    private ImageView mJoystickSymbol;
    private View mJoystickControl;

    private TextView mMotionText;
    private ImageView mMotionSymbol;
    private View mMotionControl;
    private MyBlueButton mMotionSwitch;
    /**
     * Dead-man flag for motion control: tilt data is forwarded only while this is true, and every
     * mode change or remote state change resets it to false.
     */
    private boolean motionSwitchPressed = false;

    private ImageView ivOnOff;
    private TextView tvOnOff;
    private View footerOnOff;



    private SeekBar mSpeedBar;
    /**
     * Multiplier from 0 to 1 applied to every coordinate sent; its starting value of 0.5 holds
     * until the seek bar is moved or remote mode is entered.
     */
    private double mSpeedFactor = 0.5;

    private SharedPreferences sharedPreferences;
    /**
     * Local copy of "operation mode is REMOTE", written only inside updateFragment, so it lags the
     * state machine until the next refresh.
     */
    private boolean localEnabledState;

    private PINInputDialog mPINInputDialog;

    private SensorManager mSensorManager;

    LayoutInflater mInflater;
    ViewGroup mContainer;
    private View mRootview;
    RemoteFragment mFragment;

    /**
     * Set only by a correct PIN entry; didClickOnOnOff refuses to request remote mode while it is
     * false.
     */
    private boolean pinOK = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mRootview = inflater.inflate(R.layout.fragment_remote, container, false);
        mInflater = inflater;
        mContainer = container;
        mFragment = this;

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        mJoystick = (Joystick) mRootview.findViewById(R.id.joystick);
        tvRemainingRunTime = (TextView) mRootview.findViewById(R.id.tvRemainingRunTime);
        mJoystick.setJoystickListener(this);
        mMotionSwitch = (MyBlueButton) mRootview.findViewById(R.id.motionControlButton);
        mMotionSwitch.setCircleColor(Color.BLUE);

        // The motion button turns green only while it is held in MOTION mode with remote enabled;
        // releasing it or dragging out of the allowed square turns it blue and stops tilt output.
        mMotionSwitch.setMyButtonListener(new MyBlueButton.ButtonListener()

        {
            @Override
            public void onReleasedEvent(View v) {
                motionSwitchPressed = false;
                mMotionSwitch.setCircleColor(Color.BLUE);
            }

            @Override
            public void onTouch(MyBlueButton v, int x, int y) {
                if (mActiveControlMode == ControlMode.MOTION) {
                    if (localEnabledState) {
                        // Both coordinates must be under the borders in absolute value. For
                        // example, x=100 and y=-120 counts as pressed, while x=140 does not.
                        if (Math.abs(x) < X_BORDER && Math.abs(y) < Y_BORDER) {
                            motionSwitchPressed = true;
                        } else {
                            motionSwitchPressed = false;
                        }
                    } else {
                        motionSwitchPressed = false;
                    }
                } else {
                    motionSwitchPressed = false;
                }

                if (motionSwitchPressed) {
                    mMotionSwitch.setCircleColor(Color.GREEN);
                } else {
                    mMotionSwitch.setCircleColor(Color.BLUE);
                }
            }

            @Override
            public void onSizeChanged(int circleRadius) {

            }
        });
        mTVSlow = (TextView) mRootview.findViewById(R.id.tvSlow);
        mTVFast = (TextView) mRootview.findViewById(R.id.tvFast);
        mTVPress = (TextView) mRootview.findViewById(R.id.tvPress);

        mJoystickSymbol = (ImageView) mRootview.findViewById(R.id.ivJoystick);
        mMotionSymbol = (ImageView) mRootview.findViewById(R.id.ivMotion);
        mMotionText = (TextView) mRootview.findViewById(R.id.tvMotion);
        mJoystickText = (TextView) mRootview.findViewById(R.id.tvJoystick);

        ivOnOff = (ImageView) mRootview.findViewById(R.id.ivOnOff);
        tvOnOff = (TextView) mRootview.findViewById(R.id.tvStartStopRemote);
        footerOnOff = mRootview.findViewById(R.id.footerOnOff);

        footerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Prevent Background Fragments to catch click events
            }
        });
        ivOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickOnOnOff();
            }
        });

        mJoystickControl = mRootview.findViewById(R.id.joystickControl);
        mJoystickControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickOnJoystickControlMode();
            }
        });

        mMotionControl = mRootview.findViewById(R.id.motionControl);
        mMotionControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickOnMotionControlMode();
            }
        });


        mSpeedBar = (SeekBar) mRootview.findViewById(R.id.speedBar);
        // While the user drags, the factor is updated on each change; stopping the drag updates it
        // once more with the final progress.
        mSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int prog, boolean fromUser) {
                if (fromUser) {
                    // Adding 100 to both parts keeps the factor above zero. With a max of 100,
                    // progress 0 gives 100/200 = 0.5 and progress 100 gives 200/200 = 1.0.
                    mSpeedFactor = (double) (mSpeedBar.getProgress() + 100) / (double) (mSpeedBar.getMax() + 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSpeedFactor = (double) (mSpeedBar.getProgress() + 100) / (double) (mSpeedBar.getMax() + 100);
            }
        });

        // Drops any earlier approval, so the PIN must be entered again each time the view is
        // created.
        pinOK = false;
        showPINDialog();


        return mRootview;
    }

    /**
     * Returns the singleton instance of this fragment.
     *
     * @return singleton instance
     */
    public static RemoteFragment getInstance() {
        // Created lazily on the first call and returned afterwards; this method is not
        // synchronized.
        if (mInstance == null) {
            mInstance = new RemoteFragment();
        }
        return mInstance;
    }

    @Override
    public void onPause() {
        super.onPause();

        isForeground = false;
        // Asks for remote mode to end as soon as the screen leaves the foreground, so the vehicle
        // is not driven from a screen nobody sees.
        E3XCommunication.getInstance().setDisableRemotePending(true);
        unregisterSensorListener();
    }


    @Override
    public void onResume() {
        super.onResume();

        isForeground = true;
        // Going back to JOYSTICK also zeros the coordinates and unregisters the accelerometer, so
        // motion mode never survives a pause.
        setActiveControlMode(ControlMode.JOYSTICK);
        updateFragment();
        ivOnOff.setEnabled(true);

    }


    private void showPINDialog() {
        // Dismisses any earlier PIN dialog before making a new one, so a wrong entry or a repeated
        // call does not stack dialogs.
        if (mPINInputDialog != null) {
            mPINInputDialog.dismiss();
        }
        // Read once when the dialog is built; the positive button compares against this snapshot.
        final String storedPIN = E3XApplication.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_pin));

        mPINInputDialog = new PINInputDialog(getActivity(), getString(R.string.enter_pin), null, new PINInputDialog.PINInputListener() {
            @Override
            public void onStringInput(DialogInterface dialog, int which, EditText edit) {
                E3XApplication.getApplication().getMainActivity().hideKeyboard();
                switch (which) {

                    // Cancelling the PIN dialog leaves the remote screen.
                    case DialogInterface.BUTTON_NEGATIVE:
                        ((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_COCKPIT); // Back To Cockpit if pin dialog is ignored
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Exact string match, so a PIN entered with extra spaces fails; a wrong
                        // PIN leaves pinOK false.
                        if (edit.getText().toString().equals(storedPIN)) {
                            pinOK = true;
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.enter_valid_pin), Toast.LENGTH_LONG).show();

                            // A wrong PIN asks again only while the MMI is connected; without a
                            // connection the user is sent back to the cockpit.
                            if (!((E3XMainActivity) getActivity()).isMMIConnected()) {
                                ((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_COCKPIT); // Back To Cockpit if MMI is not connected
                            } else {
                                showPINDialog();
                            }
                        }

                        break;

                }

            }
        });

        mPINInputDialog.show();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing the fragment again resets the PIN approval and prompts for it, just as
        // onCreateView does.
        if (!hidden) {
            pinOK = false;
            showPINDialog();
            updateFragment();
            ivOnOff.setEnabled(true);
        } else {
            // Hiding the fragment has the same effect as onPause: a disable request and no more
            // sensor input.
            E3XCommunication.getInstance().setDisableRemotePending(true);
            unregisterSensorListener();
        }

    }

    private void setRemainingRunTime() {

        int soc = E3XMMIData.getInstance().getSoc();
        // INVALID means no state of charge is known, so a dash is shown instead of a time.
        if (soc == E3XMMIData.INVALID) {
            tvRemainingRunTime.setText(getString(R.string.remRunTime) + " -");
        } else {

            // The remaining minutes are turned into a clock time from now, which is then rounded
            // to the nearest half hour for display.
            int drivingTimeMinutes = E3XMMIData.calcRemainingRunTime(soc);
            Date date = new Date(System.currentTimeMillis() + drivingTimeMinutes * 60000);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            int minute = calendar.get(Calendar.MINUTE);

            Date roundedTime = null;
            // Minutes 0 to 15 round down to the full hour, 16 to 45 go to half past, and 46 to 59
            // go to the next full hour. For example, 14:10 shows 14:00, 14:20 shows 14:30, and
            // 14:50 shows 15:00, with the date taken from the rounded time.
            if (minute <= 15) {
                roundedTime = new Date(date.getTime() - minute * 60000);
            } else if (minute <= 45) {
                calendar.set(Calendar.MINUTE, 30);
                roundedTime = new Date(calendar.getTimeInMillis());
            } else {
                calendar.set(Calendar.MINUTE, 0);
                roundedTime = new Date(calendar.getTimeInMillis() + 3600000);
            }


            // Only hours and minutes are formatted, so the seconds left by the first branch never
            // show.
            SimpleDateFormat hourMinuteSdf = new SimpleDateFormat(" HH:mm ");
            SimpleDateFormat dateSdf = new SimpleDateFormat(" dd.MM.yyyy");

            String hourMinuteString = hourMinuteSdf.format(roundedTime) + getString(R.string.oclock);
            String dateString = dateSdf.format(roundedTime);

            String roundedTimeString = hourMinuteString + ", " + dateString;

            tvRemainingRunTime.setText(getString(R.string.remRunTime) + roundedTimeString);
        }

    }


    private void updateFragment() {

        // Does nothing unless the main activity reports this fragment as active; the view work is
        // posted to the UI thread because the remote callbacks that call this may arrive on other
        // threads.
        if (((E3XMainActivity) getActivity()).getActiveFragment() == E3XMainActivity.FragmentIndex.REMOTEFRAGMENT) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mTVFast.setText(R.string.fast);
                    mTVSlow.setText(R.string.slow);
                    mTVPress.setText(R.string.press);

                    // Losing the MMI connection while this screen is shown sends the user back to
                    // the cockpit.
                    if (!((E3XMainActivity) getActivity()).isMMIConnected() && ((E3XMainActivity) getActivity()).getActiveFragment() == E3XMainActivity.FragmentIndex.REMOTEFRAGMENT) {
                        ((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_COCKPIT); // Back To Cockpit if MMI is not connected
                    }


                    setRemainingRunTime();

                    switch (E3XStateMachine.getOperationMode()) {
                        case REMOTE:
                            tvOnOff.setText(R.string.stopRemote);
                            // The icon and flag change only on a transition into REMOTE, so later
                            // refreshes in the same mode keep the current speed factor.
                            if (!localEnabledState) {
                                localEnabledState = true;
                                ivOnOff.setImageResource(R.drawable.ico_stop);

                                // The speed factor is taken from the seek bar again on entering
                                // remote mode, replacing the starting value of 0.5 if the bar was
                                // never moved.
                                mSpeedFactor = (double) (mSpeedBar.getProgress() + 100) / (double) (mSpeedBar.getMax() + 100);
                            }
                            break;

                        default:
                            tvOnOff.setText(R.string.startRemote);
                            if (localEnabledState) {
                                localEnabledState = false;
                                ivOnOff.setImageResource(R.drawable.ico_start);
                            }
                            break;

                    }
                }
            });

        }
    }


    private void didClickOnOnOff() {


        // Toggles remote mode. While in REMOTE it requests a disable; otherwise it requests an
        // enable and passes this fragment as the RemoteEventInterface, so results come back to
        // onRemoteEnabled and the other callbacks.
        switch (E3XStateMachine.getOperationMode()) {
            case REMOTE:
                E3XCommunication.getInstance().setDisableRemotePending(true);
                break;
            default:
                // Without an accepted PIN, the click only reopens the PIN dialog.
                if (pinOK) {
                    E3XCommunication.getInstance().setEnableRemotePending(true, this);
                } else {
                    showPINDialog();
                }
        }
    }


    public void didClickOnJoystickControlMode() {
        if (!localEnabledState) {
            setActiveControlMode(ControlMode.JOYSTICK);
        } else {
            // Changing the input source while remote mode is running first requests that remote
            // mode be disabled; this happens even when the same mode is clicked again.
            if (E3XStateMachine.getOperationMode() == E3XStateMachine.E3XOperationMode.REMOTE) {
                E3XCommunication.getInstance().setDisableRemotePending(true);
            }
            setActiveControlMode(ControlMode.JOYSTICK);
        }
    }

    public void didClickOnMotionControlMode() {
        if (!localEnabledState) {
            setActiveControlMode(ControlMode.MOTION);
        } else {
            if (E3XStateMachine.getOperationMode() == E3XStateMachine.E3XOperationMode.REMOTE) {
                E3XCommunication.getInstance().setDisableRemotePending(true);
            }
            setActiveControlMode(ControlMode.MOTION);

        }
    }

    public ControlMode getActiveControlMode() {
        return mActiveControlMode;
    }

    public void setActiveControlMode(ControlMode mode) {

        mActiveControlMode = mode;
        // Zeros the coordinates before switching, so a vector from the previous input source is
        // not left in effect.
        E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);

        switch (mode) {
            case JOYSTICK:
                motionSwitchPressed = false;
                // The accelerometer is registered only in MOTION mode, and in this method only
                // when switching to it.
                unregisterSensorListener();
                mJoystickText.setTextColor(getResources().getColor(R.color.efix_blue));
                mMotionText.setTextColor(getResources().getColor(R.color.sub_heading_units_grey));
                mJoystickSymbol.setImageResource(R.drawable.icon_joystick_blue);
                mMotionSymbol.setImageResource(R.drawable.icon_motion);
                mJoystick.setVisibility(View.VISIBLE);
                mMotionSwitch.setVisibility(View.GONE);
                mTVPress.setVisibility(View.GONE);
                break;
            case MOTION:
                motionSwitchPressed = false;
                // registerSensorListener checks mActiveControlMode itself, which is why the field
                // is assigned before this switch.
                registerSensorListener();
                mJoystickText.setTextColor(getResources().getColor(R.color.sub_heading_units_grey));
                mMotionText.setTextColor(getResources().getColor(R.color.efix_blue));
                mJoystickSymbol.setImageResource(R.drawable.icon_joystick);
                mMotionSymbol.setImageResource(R.drawable.icon_motion_blue);
                mJoystick.setVisibility(View.GONE);
                mMotionSwitch.setVisibility(View.VISIBLE);
                mTVPress.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onMovedEvent(int touch_x, int touch_y) {

        double x_director, y_director;
        // Dividing by the joystick's maximum radius maps a deflection to -1000..1000. For example,
        // half the radius to the right at factor 0.5 gives 500 * 0.5 = 250.
        double scale = mJoystick.getMaxRadius();
        x_director = ((double) touch_x * 1000) / scale; //-1000 .. 1000
        x_director *= mSpeedFactor;
        // The y value is negated so that pushing up, toward smaller screen y, gives a positive
        // forward value.
        y_director = ((double) touch_y * -1000) / scale; //-1000 .. 1000
        y_director *= mSpeedFactor;

        // Joystick moves are computed always but sent only while remote is enabled and the
        // joystick is the active source.
        if (localEnabledState && mActiveControlMode == ControlMode.JOYSTICK) {
            E3XCommunication.getInstance().updateRemoteControlCoordinates((int) x_director, (int) y_director);
        }

    }

    @Override
    public void onReleasedEvent(View view) {
        // Releasing the joystick sends a zero vector so the vehicle stops when the thumb lifts.
        if (localEnabledState && mActiveControlMode == ControlMode.JOYSTICK) {
            E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);
        }
    }

    @Override
    public void onRemoteNotAllowed() {
        // Stops motion before showing the dialog; the fragment is refreshed both now and again
        // when the dialog is confirmed.
        E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OKDialog.show(getActivity(), getString(R.string.remote_not_available_title), getString(R.string.feature_not_available_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateFragment();
                    }
                });
            }
        });

        updateFragment();
    }


    @Override
    public void onRemoteSafetySwitchOff() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Disables the on/off button until the user decides. It is enabled again after
                // leaving, after a successful restart, or on the next onResume or onHiddenChanged.
                ivOnOff.setEnabled(false);
                TwoButtonDialog.show(getActivity(), getString(R.string.remote_safety_off), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: //Leave Remote
                                ((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_COCKPIT);
                                ivOnOff.setEnabled(true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: //Restart Remote
                                // The wait toast appears only if a restart can still work, meaning
                                // the MMI is connected and this fragment is active.
                                if (E3XApplication.getApplication().getMainActivity().isMMIConnected() && E3XApplication.getApplication().getMainActivity().getActiveFragment() == E3XMainActivity.FragmentIndex.REMOTEFRAGMENT) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Waits TIME_TO_RESTART_REMOTE, which is 3 s, before asking for
                                // remote mode again; with false as the second argument the timer
                                // is created, and start begins it.
                                MyTimer mt = new MyTimer(TIME_TO_RESTART_REMOTE, false, new MyTimer.MyTimerListener() {
                                    @Override
                                    public void timerExceeded() {
                                        // When the timer fires, the connection, the active
                                        // fragment and the foreground state are checked again,
                                        // because any of them may have changed during the delay;
                                        // if a check fails, nothing is requested and the button
                                        // stays disabled.
                                        if (E3XApplication.getApplication().getMainActivity().isMMIConnected() && E3XApplication.getApplication().getMainActivity().getActiveFragment() == E3XMainActivity.FragmentIndex.REMOTEFRAGMENT && isForeground) {
                                            E3XCommunication.getInstance().setEnableRemotePending(true, RemoteFragment.this);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ivOnOff.setEnabled(true);
                                                }
                                            });
                                        }

                                    }
                                });
                                mt.start();
                                break;
                        }
                    }
                }, R.string.leave_remote, R.string.restart_remote);
            }
        });
    }


    @Override
    public void onJoystickUseWhileEnableRemote() {
        // The enable request was rejected because the joystick was in use, so the output is zeroed
        // and a hint asks the user to release it first.
        E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HintDialog.show(getActivity(), getString(R.string.joystick_release_start_remote), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateFragment();
                    }
                });
            }
        });
    }


    @Override
    public void onRemoteEnabled() {
        // Entering remote mode always starts from a zero vector with the motion button released,
        // so a tilt or a held button from before does not move the vehicle at once.
        motionSwitchPressed = false;
        E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);
        updateFragment();
        // If motion control was chosen, the accelerometer is started now that remote mode is
        // active.
        if (mActiveControlMode == ControlMode.MOTION) {
            registerSensorListener();
        }
    }

    @Override
    public void onRemoteDisabled() {
        motionSwitchPressed = false;
        // Stops the accelerometer when remote mode ends; setActiveControlMode starts it again when
        // MOTION is chosen.
        unregisterSensorListener();
        E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);
        updateFragment();
    }


    @Override
    public void onTimeout() {
        // After a timeout the vector is zeroed and the motion button must be pressed again before
        // tilt is forwarded.
        motionSwitchPressed = false;
        E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateFragment();
            }
        });
    }


    protected void registerSensorListener() {
        // The SensorManager is looked up lazily and kept for later calls; this needs an attached
        // activity.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) (getActivity().getSystemService(Context.SENSOR_SERVICE));
        }

        // Registers with the game delay rate, which gives frequent updates, and only in MOTION
        // mode.
        if (mActiveControlMode == ControlMode.MOTION) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensorListener() {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) (getActivity().getSystemService(Context.SENSOR_SERVICE));
        }

        // Unregisters only from the default accelerometer; this is harmless if the listener was
        // never registered.
        mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }


    @Override
    public void onSensorChanged(SensorEvent e) {
        double sideSpeed = 0;
        double roadSpeed = 0;
        double angle = 0;
        double smoothedValue = 0;
        final double g = SensorManager.STANDARD_GRAVITY; //All measurements concerning gravity

        //  X - tilting sideways
        //  Y - tilting forward and back
        //  Z - flat on table up or down

        float[] values = e.values;

        // Tilting sideways drives the side axis: the x reading in m/s² times 100 gives about ±981
        // at full tilt, negated so the sign is reversed, then scaled by the speed factor.
        sideSpeed = -values[0] * 100 * mSpeedFactor;
        smoothedValue = values[1];
        // The y reading is clamped to 0..g so that acos gets a valid input, which gives an angle
        // from 0 to 90 degrees.
        if (smoothedValue <= 0) {
            smoothedValue = 0;
        }
        smoothedValue = Math.min(smoothedValue, g);
        // The angle between the y axis and vertical: y = g gives 0 degrees, y = 0 gives 90
        // degrees, and y = g/2 gives 60 degrees.
        angle = Math.toDegrees(Math.acos(smoothedValue / g));

        AL.e("SensorData", "Scaled X = " + -values[0] + "g" + "Y: " + smoothedValue + " Angle: " + angle + "°");

        // Multiplying by 22.22… maps 0..90 degrees onto 0..2000, so subtracting 1000 gives
        // -1000..1000, with 0 at 45 degrees. For example, 60 degrees gives 1333 - 1000 = 333, or
        // 166 after a factor of 0.5.
        roadSpeed = ((angle * 22.22222222222222 - 1000) * mSpeedFactor);

        if (localEnabledState && mActiveControlMode == ControlMode.MOTION) {
            // Without the dead-man button held, tilt sends a zero vector instead of nothing, which
            // keeps the vehicle stopped.
            if (motionSwitchPressed) {
                E3XCommunication.getInstance().updateRemoteControlCoordinates((int) sideSpeed, (int) roadSpeed);
            } else {
                E3XCommunication.getInstance().updateRemoteControlCoordinates(0, 0);
            }
        }
    }

    /**
     * Accuracy changes are ignored; each reading is used as it arrives.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Joystick size changes need no action here, because onMovedEvent reads the current maximum
     * radius on every move.
     */
    @Override
    public void onSizeChanged(int circleRadius) {

    }

}
