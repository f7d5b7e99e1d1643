/*
 * Edits three notification settings: the call/SMS switch, the WhatsApp switch and a display
 * duration in the range 3 to 60. When a switch is turned on, its listener asks the host activity
 * for the needed permission or access and saves the boolean preference only if that check passes.
 * updateFragment reloads every view from the app preferences and detaches the switch listeners
 * while it sets them, so loading does not count as a user change. A permission result can arrive
 * later and set the call/SMS switch, which runs its listener again. After a denial the
 * dontAskForPhonePermissionsAgain flag stops further prompts until the fragment is shown again.
 */
package de.synevia.efix_e35.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.DefaultActivity;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.helpers.OKDialog;
import de.synevia.efix_e35.helpers.StringInputDialog;
import de.synevia.efix_e35.mmi.E3XCommunication;

/**
 * Fragment for the call/SMS and WhatsApp notification settings
 */
public class PhoneFragment extends Fragment {
    /**
     * Set when the permission request is denied. While it is true, askForPhonePermissions returns
     * false without asking. onHiddenChanged resets it when the fragment is shown again.
     */
    private boolean dontAskForPhonePermissionsAgain = false;

    private static PhoneFragment mInstance = null;
    private View whatsappSetting;
    private View mRootview;

    private SwitchCompat swCallSMSState;
    private SwitchCompat swWhatsappState;

    private TextView tvHeading;
    private TextView tvDescriptionCallSMS;
    private TextView tvDescriptionWhatsapp;
    private TextView tvDuration;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListenerCallSMS;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListenerWhatsapp;

    ViewGroup mContainer;
    LayoutInflater mInflater;
    PhoneFragment mFragment;

    /**
     * These four permissions are requested together before call/SMS notifications can be switched
     * on.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };



    public static PhoneFragment getInstance() {
        if (mInstance == null) {
            mInstance = new PhoneFragment();
        }
        return mInstance;
    }


    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        mInflater = inflater;
        mContainer = container;

        mFragment = this;
        mRootview = inflater.inflate(R.layout.fragment_phone, container, false);

        whatsappSetting = mRootview.findViewById(R.id.whatsappSetting);

        // region Init views
        swCallSMSState = (SwitchCompat) mRootview.findViewById(R.id.swPhone);
        swWhatsappState = (SwitchCompat) mRootview.findViewById(R.id.swWhatsapp);

        tvHeading = (TextView) mRootview.findViewById(R.id.tvPhoneHeading);
        tvDescriptionCallSMS = (TextView) mRootview.findViewById(R.id.tvCallSMSDescr);
        tvDescriptionWhatsapp = (TextView) mRootview.findViewById(R.id.tvWhatsappDescr);

        onCheckedChangeListenerCallSMS = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the switch on saves true only when the permission check passes at once.
                // Otherwise updateFragment sets the switch back to the stored value, and the
                // permission callback may set it again later. Turning the switch off saves false
                // with no check.
                if (isChecked) {
                    if (askForPhonePermissions()) {
                        // Save value because we got permissions
                   		E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(getString(R.string.pref_key_smsAndCall), isChecked);
                   		updateFragment();
                    } else {
                        updateFragment();
                    }
                } else {
                    E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(getString(R.string.pref_key_smsAndCall), isChecked);
               		updateFragment();
                }
            }
        };

        swCallSMSState.setOnCheckedChangeListener(onCheckedChangeListenerCallSMS);


        onCheckedChangeListenerWhatsapp = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // If the access check returns false, nothing is saved and updateFragment sets the
                // switch back to the stored value.
                if (isChecked) {
                    // Start activity that lets User grant notification permissions
                    if (((E3XMainActivity)getActivity()).checkWhatsappNotificationsListenerEnabled(true)) {
                        // Save value because we got permissions
                   		E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(getString(R.string.pref_key_whatsapp_enabled), isChecked);
                   		updateFragment();
                    } else {
                        updateFragment();
                    }
                } else {
                    E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(getString(R.string.pref_key_whatsapp_enabled), isChecked);
               		updateFragment();
                }
            }
        };

        swWhatsappState.setOnCheckedChangeListener(onCheckedChangeListenerWhatsapp);
        // endregion

        tvDuration = mRootview.findViewById(R.id.tvDuration);
        // Tapping the duration value opens the numeric input dialog.
        tvDuration.setOnClickListener(v -> {
            showTimeInputDialog();
        });

        return mRootview;
    }

    private void showTimeInputDialog() {
        StringInputDialog timeInputDialog = new StringInputDialog(getContext(), null, getString(R.string.displayDurationPhoneInfo), R.string.empty_text, (dialog1, id, text) -> {
            // Only whole numbers from 3 to 60 inclusive are stored.
            // Empty, non-numeric or out-of-range text shows an error, and its OK button reopens
            // this dialog.
            if (id == DialogInterface.BUTTON_POSITIVE) { // Ok selected
                try {
                    int value = Integer.parseInt(text);
                    if (value < 3 || value > 60) {
                        // Out-of-range values throw, so range errors and parse errors share the
                        // catch below. For example, "2", "61", "abc" and "" all end there.
                        throw new RuntimeException();
                    }
                    E3XApplication.getApplication().getAppPrefs().saveIntPreference(getString(R.string.pref_key_phone_display_duration), value);
                    updateFragment();
                } catch (Exception e) {
                    // Opens a new, empty input dialog after the error is confirmed. Cancelling the
                    // input dialog saves nothing, because only the positive button is handled.
                    OKDialog.show(getContext(), null, getString(R.string.displayDurarionInvalidMessage), (dialog2, id2) -> showTimeInputDialog());
                }
            }
        });
        timeInputDialog.setInputTypeNumbers();
        timeInputDialog.show();
    }


    /**
     * Saves WhatsApp as on without any access check. The switch still shows off unless the access
     * check in updateFragment also passes.
     */
    public void enableWhatsAppFeature(){
        E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(getString(R.string.pref_key_whatsapp_enabled), true);
        updateFragment();
    }


    private boolean checkPhonePermissions() {
        // Returns the immediate result of the check, while the callback runs after the permission
        // request finishes. On denial it sets the no-ask flag, shows a hint whose button switches
        // to the cockpit module, and unchecks the switch. On grant it checks the switch, which
        // runs the call/SMS listener again while that listener is attached.
        return ((DefaultActivity) getActivity()).checkMultiplePermissions(permissions, new DefaultActivity.RequestMultiplePermissionsCallback() {
            @Override
            public void onRequestMultiplePermissionFinished(String[] permissions, boolean permissionGranted) {
                if (!permissionGranted) {
                    dontAskForPhonePermissionsAgain = true;
                    HintDialog.show(E3XApplication.getApplication().getMainActivity(),
                            getString(R.string.expl_sms_call_contacts_phone), (dialogInterface, i) -> E3XApplication.getApplication().getMainActivity().selectModule(E3XMainActivity.Module.MODULE_COCKPIT));
                    swCallSMSState.setChecked(false);
                } else {
                    swCallSMSState.setChecked(true);
                }
            }
        });
    }

    /**
     * Returns false without prompting once a denial has set the flag, so the switch snaps back
     * off.
     */
    private boolean askForPhonePermissions() {
        boolean permissionsGranted = false;

        if (!dontAskForPhonePermissionsAgain) {
            if (checkPhonePermissions()) {
                permissionsGranted = true;
            }
        }

        return permissionsGranted;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the views match the stored preferences each time the fragment starts.
        updateFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            dontAskForPhonePermissionsAgain = false;
            updateFragment();
        }
    }

    private void updateFragment() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A duration that has never been saved falls back to the default constant in
                    // E3XCommunication.
                    int displayDuration = E3XApplication.getApplication().getAppPrefs().getIntPreference(getString(R.string.pref_key_phone_display_duration), E3XCommunication.PHONE_INFO_DEFAULT_FULLSCREEN_TIME);

                    tvHeading.setText( R.string.smsCallMenuCaption);
                    tvDescriptionCallSMS.setText(R.string.smsCallMenuDescription);
                    tvDescriptionWhatsapp.setText(R.string.whatsappDescr);

                    // Prevent listener code from executing by temporarily deleting listener.
                    swCallSMSState.setOnCheckedChangeListener(null);
                    swCallSMSState.setChecked(E3XApplication.getApplication().getAppPrefs().getBooleanPreference(getString(R.string.pref_key_smsAndCall), false));
                    // The listener is reattached straight away so that later user taps are handled
                    // again.
                    swCallSMSState.setOnCheckedChangeListener(onCheckedChangeListenerCallSMS);


                    whatsappSetting.setVisibility(View.VISIBLE);
                    swWhatsappState.setOnCheckedChangeListener(null);
                    // The switch shows on only when the preference is saved as true and the access
                    // check also passes now. The check here is called with false, while the
                    // listener calls it with true.
                    boolean state = E3XApplication.getApplication().getAppPrefs().getBooleanPreference(getString(R.string.pref_key_whatsapp_enabled), false)
                            && ((E3XMainActivity)getActivity()).checkWhatsappNotificationsListenerEnabled(false);
                    swWhatsappState.setChecked(state);
                    swWhatsappState.setOnCheckedChangeListener(onCheckedChangeListenerWhatsapp);

                    // The empty-string concatenation turns the int into text. Passing the int
                    // directly to setText would treat it as a string resource id.
                    tvDuration.setText("" + displayDuration);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



}
