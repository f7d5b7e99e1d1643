/*
 * Callback that a vendor row calls with the vendor the user clicked.
 */
package de.synevia.efix_e35.service;

public interface OnForeignVendorSelectedListener {
	void onVendorSelected(Vendor vendor);
}
