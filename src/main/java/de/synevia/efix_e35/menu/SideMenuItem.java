/*
 * Holds the icon drawable id, caption text and text colour for one side menu row.
 */
package de.synevia.efix_e35.menu;

public class SideMenuItem {
	public int drawableId;
	public String caption;
	public int textColor;
	
	public SideMenuItem(int drawableId, String caption, int textColor) {
		this.drawableId = drawableId;
		this.caption = caption;
		this.textColor = textColor;
	}
}
