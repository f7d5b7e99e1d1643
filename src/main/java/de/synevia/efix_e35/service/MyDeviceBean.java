/*
 * Holds public string fields for a device's title, label, texts and help content.
 */
package de.synevia.efix_e35.service;

/**
 * Bean holding device information.
 */

public class MyDeviceBean {

	public String title;
	public String label;
	public String description;
	public String hint;
	public String help_title;
	public String help_description;
	public String help_image;


}
