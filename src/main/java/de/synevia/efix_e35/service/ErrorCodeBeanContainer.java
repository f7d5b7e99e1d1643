package de.synevia.efix_e35.service;

import java.util.List;

import de.synevia.efix_e35.helpers.JSONParseObject;

/**
 * The first-aid error codes, read from the asset named by R.string.errorCodesFileName.
 */
public class ErrorCodeBeanContainer implements JSONParseObject {

	private List<CodeBean> codes;

	public List<CodeBean> getCodes() {
		return codes;
	}

	public CodeBean getCodeById(String id) {
		for (CodeBean code : codes) {
			if (code.getId().equals(id)) {
				return code;
			}
		}
		return null;
	}

	public static class CodeBean {
		private String id;
		private String code;
		/** HTML */
		private String description;
		/** HTML */
		private String solution;
		/** an image, e.g. file:///android_asset/errorcodes/e1.png */
		private String path;
		/** dots and dashes */
		private String morseCode;
		private String repetitions;
		/** "topicId:page" into the manual, or null */
		private String link;

		public String getId() {
			return id;
		}

		public String getCode() {
			return code;
		}

		public String getDescription() {
			return description;
		}

		public String getSolution() {
			return solution;
		}

		public String getPath() {
			return path;
		}

		public String getMorseCode() {
			return morseCode;
		}

		public String getRepetitions() {
			return repetitions;
		}

		public boolean hasLink() {
			return link != null && !link.isEmpty();
		}

		public String getLink() {
			return link;
		}
	}
}
