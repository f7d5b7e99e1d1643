package de.synevia.efix_e35.service;

/**
 * The service menu's buttons, read from the asset named by R.string.appButtonsFileName.
 */
public class ButtonBeanContainer {

	private SingleButtonBean[] buttons;

	public SingleButtonBean[] getButtons() {
		return buttons;
	}

	public static class SingleButtonBean {
		private String btnID;
		private String title;
		/** an asset path */
		private String image;

		public String getBtnID() {
			return btnID;
		}

		public String getTitle() {
			return title;
		}

		public String getImage() {
			return image;
		}
	}
}
