/*
 * Holds one page of a replica edition as read from JSON: its size, page number, position in its
 * spread, the boxes drawn on it and its media. getImageMedia treats the first media entry as the
 * page image and returns null when the list is empty.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicaPage implements Serializable {

	@JsonProperty("boxes")			private List<ReplicaBox>        boxes;
	@JsonProperty("height")			private double                  height;
	@JsonProperty("media")			private List<Media>             media;
	@JsonProperty("page_no")		private int                     pageNumber;
	@JsonProperty("spread_pos")		private int                     spreadPosition;
	@JsonProperty("width")			private double                  width;

	public ReplicaPage() {
	}

	public List<ReplicaBox> getBoxes() {
		// Callers get a new list, so adding or removing entries does not change the page's own
		// boxes.
		return new ArrayList<>(boxes);
	}

	public double getHeight() {
		return height;
	}

	public Media getImageMedia() {
		if (media.size() > 0) {
			return media.get(0);
		}
		return null;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getSpreadPosition() {
		return spreadPosition;
	}

	public double getWidth() {
		return width;
	}

	public String toString() {
		return "ReplicaPage " + pageNumber;
	}
}
