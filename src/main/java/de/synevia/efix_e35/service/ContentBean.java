package de.synevia.efix_e35.service;

/**
 * The quick manual, read from the asset named by R.string.quickmanualFileName: topics of pages,
 * each page an image with zoomable areas, some of them linking to another page.
 */
public class ContentBean {

	private String title;
	private Topic[] topics;

	public String getTitle() {
		return title;
	}

	/**
	 * The topics shown in the action bar's list.
	 */
	public Topic[] getActionBarItems() {
		return topics;
	}

	public Topic findTopicById(String id) {
		for (Topic topic : topics) {
			if (topic.getId().equals(id)) {
				return topic;
			}
		}
		return null;
	}

	public static class Topic {
		private String id;
		private String title;
		private Page[] pages;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Page[] getPages() {
			return pages;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public static class Page {
		private String pageNum;
		private String text;
		private String path;
		private String video;
		private ZoomableArea[] areas;

		public String getPageNum() {
			return pageNum;
		}

		public String getText() {
			return text;
		}

		public String getPath() {
			return path;
		}

		public boolean hasVideo() {
			return video != null && !video.isEmpty();
		}

		public String getVideoPath() {
			return video;
		}

		public ZoomableArea[] getZoomableAreas() {
			return areas == null ? new ZoomableArea[0] : areas;
		}
	}

	public static class ZoomableArea {
		private ScaleDimensions dimensions;
		/** "topicId:page", or null */
		private String link;

		public ScaleDimensions getScaleDimensions() {
			return dimensions;
		}

		public boolean hasLink() {
			return link != null && !link.isEmpty();
		}

		public String getLink() {
			return link;
		}

		/**
		 * Position and size as fractions of the page; aspect is the page's width over its height.
		 */
		public static class ScaleDimensions {
			public float x;
			public float y;
			public float w;
			public float h;
			public float aspect;
		}
	}
}
