/*
 * Describes the start page layout as a type string and a list of polymorphic parts. getParts
 * filters out null and empty parts, and the other methods work on that filtered list. getTitleIds
 * collects the distinct title ids across parts. getStartPageTitlesAndLimit turns each part into a
 * request of title ids, issue limit and issue ids, merges requests for the same titles, and adds a
 * single-issue request for each banner that targets an issue.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.model.startpage.StartPagePart;
import se.synenia.media.reader.model.startpage.StartPagePartBanner;
import se.synenia.media.reader.model.startpage.StartPagePartCarousel;
import se.synenia.media.reader.model.startpage.StartPagePartEmpty;
import se.synenia.media.reader.model.startpage.banner.BannerTarget;
import se.synenia.media.reader.model.startpage.banner.BannerTargetIssue;
import se.synenia.media.reader.screens.startpage.StartPageComponentData;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPageLayout {

	@JsonProperty("type") 			private String type;
	@JsonProperty("parts") 			private ArrayList<StartPagePart> parts;

	/**
	 * Builds a new list on each call. Null entries can come from part types Jackson could not
	 * resolve when StartPageData.fromJson reads with subtype failures turned off.
	 */
	public ArrayList<StartPagePart> getParts() {
		// remove all null and StartPagePartEmpty
		ArrayList<StartPagePart> newParts = new ArrayList<>();

		if (parts == null) {
			return newParts;
		}

		for (StartPagePart part : parts) {
			if (part == null || part instanceof StartPagePartEmpty) {
				continue;
			}
			newParts.add(part);
		}
		return newParts;
	}

	public List<StartPageComponentData> getStartPageTitlesAndLimit() {
		List<StartPageComponentData> listOfTitlesAndLimits = new ArrayList<>();
		final List<StartPagePart> parts = getParts();
		for (StartPagePart part : parts) {
			int limit = part.getIssueLimit();

			// Increase limit for carousels when the start index is higher than zero
			if (part instanceof StartPagePartCarousel) {
				// For example, an issue limit of 5 with startIndex 3 requests 8 issues.
				limit += ((StartPagePartCarousel) part).params.startIndex;
			}

			// A part with neither title ids nor issue ids adds nothing, and its banner target is
			// skipped as well.
			if (!part.getTitleIds().isEmpty() || !part.getIssues().isEmpty()) {
				StartPageComponentData titleAndLimit = new StartPageComponentData(part.getTitleIds(), limit, part.getIssues());
				listOfTitlesAndLimits.add(titleAndLimit);
				//If an earlier entry has the same titles and the new entry has no issue ids,
				//keep only the one with the bigger limit.
				int titleAndLimitSize = listOfTitlesAndLimits.size();
				// The new entry sits at the end and is compared with each earlier one, and only
				// the first match is merged because of the break. For example, an earlier entry
				// with titles [1] and limit 4, followed by a new one with titles [1], limit 6 and
				// no issues, leaves one entry with limit 6. With a new limit of 3, the new entry
				// is removed and the earlier one is kept.
				for (int i = 0; i < (titleAndLimitSize - 1); ++i) {
					if (!titleAndLimit.equals(listOfTitlesAndLimits.get(i))) {
						if (titleAndLimit.compareTitle(listOfTitlesAndLimits.get(i)) && !titleAndLimit.hasIssuesIds()) {
							if (titleAndLimit.getLimit() > listOfTitlesAndLimits.get(i).getLimit()) {
								// Replacing entry i, then dropping the new entry from the end.
								listOfTitlesAndLimits.set(i, titleAndLimit);
								listOfTitlesAndLimits.remove(titleAndLimitSize - 1);
							} else {
								listOfTitlesAndLimits.remove(titleAndLimit);
							}
							break;
						}
					}
				}
				// The banner entry always has limit 1 and is appended after any merge, so it is
				// never merged with earlier entries in this pass.
				if (part instanceof StartPagePartBanner) {
					try {
						BannerTarget target =
								((StartPagePartBanner) part).params.target;
						if (target instanceof BannerTargetIssue) {
							int bannerTitleId = ((BannerTargetIssue) target).data.getTitle();
							int bannerIssueId = ((BannerTargetIssue) target).data.getIssue();
							StartPageComponentData bannerTitleAndLimit = new StartPageComponentData(
									Collections.singletonList(bannerTitleId), 1,
									Collections.singletonList(bannerIssueId));
							listOfTitlesAndLimits.add(bannerTitleAndLimit);
						}
					} catch (NullPointerException ex) {
						Log.d("Banner target is null", ex.getMessage());
					}
				}
			}
		}
		return listOfTitlesAndLimits;
	}

	public List<Integer> getTitleIds() {
		final List<StartPagePart> parts = getParts();
		// The set removes title ids repeated across parts. The returned order follows HashSet
		// iteration, not the order of the parts.
		Set<Integer> titles = new HashSet<>();

		for (StartPagePart part : parts) {
			if (part != null) {
				titles.addAll(part.getTitleIds());
			}
		}

		List<Integer> result = new ArrayList<>(titles.size());
		result.addAll(titles);
		return result;
	}

	public String getType() {
		return type;
	}

	public void setParts(ArrayList<StartPagePart> parts) {
		this.parts = parts;
	}

	public void setType(String type) {
		this.type = type;
	}
}
