/*
 * Groups the pages shown together as one spread, filled from JSON or through the setters. The left
 * and right pages are chosen by the parity of the first page number. An even first page puts
 * pages.get(0) on the left and pages.get(1) on the right. An odd one puts pages.get(0) on the
 * right and leaves no left page. getNumberOfPages bounds these lookups, and the image-media
 * getters go through the chosen page to its first media.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents one or two pages, and gives access to the
 * image media of those pages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicaSpread implements Serializable {

	@JsonProperty("first_page_no")		private int firstPageNumber;
	@JsonProperty("id")					private int id;
	@JsonProperty("last_page_no")		private int lastPageNumber;
	@JsonProperty("num_pages")			private int pageCount;
	@JsonProperty("pages")				private List<ReplicaPage> pages;
	@JsonProperty("part")				private String part;
	@JsonProperty("part_slug")			private String partSlug;

	public ReplicaSpread() {
	}

	public boolean containsPage(ReplicaPage page) {
		return pages.contains(page);
	}

	public int getFirstPageNumber() {
		return firstPageNumber;
	}

	public int getId() {
		return id;
	}

	public int getLastPageNumber() {
		return lastPageNumber;
	}

	public ReplicaPage getLeftPage() {
		// For example, a first page of 2 gives index 0 as the left page. A first page of 3 gives
		// null, because a lone odd page goes on the right.
		if (getNumberOfPages() > 0 && firstPageNumber % 2 == 0) {
			return pages.get(0);
		}

		return null;
	}

	public Media getLeftPageImageMedia() {
		Media image = null;
		ReplicaPage page = getLeftPage();
		if (page != null) {
			image = page.getImageMedia();
		}
		return image;
	}

	public int getNumberOfPages() {
		// The declared num_pages may differ from the list length, and taking the smaller keeps
		// index lookups in range. For example, num_pages 2 with one page in the list gives 1.
		return Math.min(pageCount, pages.size());
	}

	public ReplicaPage getPageByPosition(int pagePosition) {
		if (pagePosition >= 0 && pagePosition < pages.size()) {
			return pages.get(pagePosition);
		}

		return null;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getPageRangeString() {
		// For example, first 4 and last 5 give "4-5", while first and last both 7 give "7".
		if (firstPageNumber == lastPageNumber) {
			return "" + firstPageNumber;
		} else {
			return "" + firstPageNumber + "-" + lastPageNumber;
		}
	}

	/**
	 * Returns all pages.
	 * @return a defensive copy of all pages
	 */
	public List<ReplicaPage> getPages() {
		if (pages == null) {
			return new ArrayList<>();
		}

		return new ArrayList<>(pages);
	}

	public String getPart() {
		return part;
	}

	public String getPartSlug() {
		return partSlug;
	}

	public ReplicaPage getRightPage() {
		if (getNumberOfPages() == 0) {
			return null;
		}
		// For example, firstPageNumber 4 picks position 1. If the spread holds only one page, 1 <
		// 1 fails and null is returned.
		int rightPagePosition = firstPageNumber % 2 == 0 ? 1 : 0;
		if (rightPagePosition < getNumberOfPages()) {
			return pages.get(rightPagePosition);
		}

		return null;
	}

	public Media getRightPageImageMedia() {
		Media image = null;
		ReplicaPage page = getRightPage();
		if (page != null) {
			image = page.getImageMedia();
		}
		return image;
	}

	/**
	 * Get a page's position in this spread
	 * @param page page to get position for. Returns -1 if page is not present in spread.
	 * @return page position in spread
	 */
	public int indexOf(ReplicaPage page) {
		return pages.indexOf(page);
	}

	public void setFirstPageNumber(int firstPageNumber) {
		this.firstPageNumber = firstPageNumber;
	}

	public void setLastPageNumber(int lastPageNumber) {
		this.lastPageNumber = lastPageNumber;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setPages(List<ReplicaPage> pages) {
		// Copies the given list, so later changes to the caller's list do not reach this spread.
		this.pages = new ArrayList<>(pages);
	}

	public void setPart(String part) {
		this.part = part;
	}

	public String toString() {
		if (firstPageNumber == lastPageNumber) {
			return "ReplicaSpread " + firstPageNumber;
		} else {
			return "ReplicaSpread " + firstPageNumber + "-" + lastPageNumber;
		}
	}
}
