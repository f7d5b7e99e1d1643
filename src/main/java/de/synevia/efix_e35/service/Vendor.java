/*
 * Gson fills the fields from a JSON array asset. loadForeignVendorsInArea reads and parses the
 * whole file on each call and keeps the vendors whose region matches the area. compareTo orders by
 * listedPlace and then by name, both ignoring case.
 */
package de.synevia.efix_e35.service;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.AssetHelper;

/**
 * A vendor abroad, from the asset list named by R.string.foreignVendorsFileName. Vendors sort by
 * the state or region the list shows, then by name.
 */
public class Vendor implements Comparable<Vendor> {

	private String name;
	private String companyName;
	private String address;
	private String state;
	private String region;
	private String email;
	private String url;
	private String phone;
	private double latitude;
	private double longitude;

	/**
	 * The vendors whose region is the area; all vendors for a null area.
	 */
	public static List<Vendor> loadForeignVendorsInArea(String area, Context context) {
		// The file is read and parsed again on every call; nothing is cached.
		String json = new AssetHelper<Vendor>(context).readTextFile(context.getString(R.string.foreignVendorsFileName));
		List<Vendor> vendors = new ArrayList<>();
		for (Vendor vendor : new Gson().fromJson(json, Vendor[].class)) {
			// This is an exact, case-sensitive match. A vendor whose region is null is included
			// only when area is null.
			if (area == null || area.equals(vendor.region)) {
				vendors.add(vendor);
			}
		}
		return vendors;
	}

	private String listedPlace() {
		// The place is the state unless it is null or empty, then the region, then "" when both
		// are missing. State "", region "South" gives "South".
		return state != null && !state.isEmpty() ? state : (region == null ? "" : region);
	}

	@Override
	public int compareTo(Vendor other) {
		int byPlace = listedPlace().compareToIgnoreCase(other.listedPlace());
		// "Bavaria" and "bavaria" tie on place, so the names decide. String.valueOf turns a null
		// name into the text "null", which then sorts as that word.
		return byPlace != 0 ? byPlace : String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getAddress() {
		return address;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * A new LatLng is made on each call. Coordinates missing from the JSON stay 0.0.
	 */
	public LatLng getLocation() {
		return new LatLng(latitude, longitude);
	}

	public boolean hasEmail() {
		return email != null && !email.isEmpty();
	}

	public String getEmail() {
		return email;
	}

	public boolean hasUrl() {
		return url != null && !url.isEmpty();
	}

	public String getUrl() {
		return url;
	}

	public boolean hasPhone() {
		return phone != null && !phone.isEmpty();
	}

	public String getPhone() {
		return phone;
	}
}
