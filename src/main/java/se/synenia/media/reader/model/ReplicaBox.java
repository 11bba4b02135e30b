/*
 * Models a rectangle on a replica page, read from JSON by Jackson, whose left, top, width and
 * height are treated as percentages of the page size. getRect and getRectF scale those percentages
 * to pixel edges for a given page size; the integer version rounds. setKind maps the incoming kind
 * string to the Kind enum, and getKind writes it back as that string.
 */
package se.synenia.media.reader.model;

import android.graphics.Rect;
import android.graphics.RectF;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicaBox implements Serializable {

	public enum Kind {
		ORIGINAL("original"),
		TOTAL("total");

		private String name;

		Kind(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	};

	@JsonProperty("article")		private int articleId       = -1;
	@JsonProperty("height")			private double height       = 0;
	@JsonProperty("left")			private double left         = 0;
	@JsonProperty("top")			private double top          = 0;
	@JsonProperty("url")			private String url          = null;
	@JsonProperty("width")			private double width        = 0;

	private                                 Kind kind         = null;

	public ReplicaBox() {
	}

	public double getArea() {
		return width * height;
	}

	public int getArticleId() {
		// A stored id of 0 is reported as -1, the same value a box gets when the JSON has no
		// article field.
		if (articleId == 0) {
			return -1;
		}

		return articleId;
	}

	public double getHeight() {
		return height;
	}

	@JsonProperty("kind")
	public String getKind() {
		return kind.toString();
	}

	public Kind getKindEnum() {
		return kind;
	}

	public double getLeft() {
		return left;
	}

	/**
	 * Each edge is percent * 0.01 * page size plus 0.5 before the int cast, so positive values
	 * round to nearest. For example, left 10 and width 25 on an 800 px wide page give a left edge
	 * of 80 and a right edge of 280.
	 */
	public Rect getRect(double pageWidthPixels, double pageHeightPixels) {
		return new Rect(
				(int) (0.5 + left * 0.01 * pageWidthPixels),
				(int) (0.5 + top * 0.01 * pageHeightPixels),
				(int) (0.5 + (left + width) * 0.01 * pageWidthPixels),
				(int) (0.5 + (top + height) * 0.01 * pageHeightPixels)
		);
	}

	public RectF getRectF(double pageWidthPixels, double pageHeightPixels) {
		return new RectF(
				(float) (left * 0.01 * pageWidthPixels),
				(float) (top * 0.01 * pageHeightPixels),
				(float) ((left + width) * 0.01 * pageWidthPixels),
				(float) ((top + height) * 0.01 * pageHeightPixels)
		);
	}

	public double getTop() {
		return top;
	}

	public String getUrl() {
		return url;
	}

	public double getWidth() {
		return width;
	}

	@JsonProperty("kind")
	public void setKind(String kind) {
		// Any string other than "total" becomes ORIGINAL, so unrecognised kinds fall back instead
		// of failing.
		this.kind = Kind.ORIGINAL;

		if (kind.equals(Kind.TOTAL.toString())) {
			this.kind = Kind.TOTAL;
		}
	}
}
