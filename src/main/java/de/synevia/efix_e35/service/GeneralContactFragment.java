/*
 * Company contact page with four actions: request a callback by mail, call the company, open the
 * foreign vendor list, and open the website. DemandRecallListener reads the user's saved data from
 * shared preferences and puts placeholders in place of missing values. It formats these into the
 * callback mail template and passes recipient, subject and body to ServiceFeatures.openMailClient.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.mmi.E3XLicenseManager;

public class GeneralContactFragment extends Fragment
{
    private Button mCallBackButton;
    private EditText mPhoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_general_contact, container, false);

        // The view with id emailSyneviaButton sends the callback mail, and the view with id
        // callBackButton opens the website.
        mCallBackButton = (Button) view.findViewById(R.id.emailSyneviaButton);

        mCallBackButton.setOnClickListener(new DemandRecallListener());

        view.findViewById(R.id.callSyneviaButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The number to dial comes from a string resource.
                ServiceFeatures.dialNumber(getActivity(), getActivity().getString(R.string.syneviaPhoneNumber));
            }
        });

        view.findViewById(R.id.btnForeignVendors).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((E3XMainActivity) getActivity()).showFragment(E3XMainActivity.FragmentIndex.FOREIGNVENDORLISTFRAGMENT, false);
            }
        });

        view.findViewById(R.id.callBackButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ServiceFeatures.openUrl(getActivity(), getString(R.string.syneviaWebsite));
            }
        });

        return view;
    }

    /**
     * Inner, non-static class, so it uses the fragment's getActivity and getString and needs the
     * fragment to be attached when clicked.
     */
    public class DemandRecallListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key_filename),
                    Context.MODE_PRIVATE);

            // The mobile number is preferred, and the plain phone number is the fallback.
            String customerNumber = prefs.getString(getString(R.string.pref_key_personal_data_mobile), "");

            String customerPhone = prefs.getString(getString(R.string.pref_key_personal_data_phone), "");

            // With mobile "" and phone "123", customerNumber becomes "123". With both empty it
            // stays empty and is later replaced by "(unknown)".
            if(TextUtils.isEmpty(customerNumber))
            {
               if(!TextUtils.isEmpty(customerPhone))
               {
                   customerNumber = customerPhone;
               }
               else customerNumber = "";
            }


            String recipient = getString(R.string.syneviaMail);
            String subject = getString(R.string.mailCallBackSubject);
            String mailMessage = getString(R.string.mailCallBackContent);

            String systemId = prefs.getString(getString(R.string.pref_key_systemno), "");
            String firstName = prefs.getString(getString(R.string.pref_key_personal_data_firstname), "");
            String lastName = prefs.getString(getString(R.string.pref_key_personal_data_name), "");
            String lastError = prefs.getString(getString(R.string.pref_key_lastActiveError), "");
            String swVersion = prefs.getString(getString(R.string.pref_key_mmi_swVersion), "");
            String city = prefs.getString(getString(R.string.pref_key_personal_data_city), "");
            String street = prefs.getString(getString(R.string.pref_key_personal_data_plz), "");
            String country = prefs.getString(getString(R.string.pref_key_personal_data_country), "");
            // Empty parts still keep their separating spaces; with only the city "Town" set, this
            // gives " Town ".
            String fullAddress = street + " " + city + " " + country;

            int isLicensed = E3XLicenseManager.getInstance(E3XApplication.getApplication()).getAppLicenseState();

            // Only the license state -86 is reported as yes, and every other value is reported as
            // no.
            String sLicense = isLicensed == -86 ? getString(R.string.yes) : getString(R.string.no);




            if (TextUtils.isEmpty(customerNumber))
                customerNumber = "(" + getString(R.string.unknown) + ")";

            if (lastError.isEmpty())
                lastError = getString(R.string.unknown);

            if (swVersion.isEmpty())
                swVersion = getString(R.string.unknown);

            if (systemId.isEmpty())
                systemId = getString(R.string.unknown);

            // Brackets mark a missing name in the mail, while other missing values read as
            // unknown.
            if (firstName.isEmpty())
                firstName = "[" + getString(R.string.first_name) + "]";

            if (lastName.isEmpty())
                lastName = "[" + getString(R.string.last_name) + "]";



            String customerName = firstName + " " + lastName;

            Vendor vendor = ServiceFeatures.getFavoriteVendor(getActivity());

            // Without a favorite vendor, the vendor line reads unknown; otherwise it is the
            // company name, a comma, then the address.
            String vendorInfos = vendor == null ? getString(R.string.unknown) : vendor.getCompanyName() + ", " + vendor.getAddress();

            // The template's format specifiers receive system id, license, address, contact
            // number, vendor and name in this order. String.format throws if the template asks for
            // more arguments than these six.
            String message = String.format(mailMessage, systemId, sLicense, fullAddress, customerNumber, vendorInfos , customerName);

            ServiceFeatures.openMailClient(getActivity(), recipient, subject, message);
        }
    }
}
