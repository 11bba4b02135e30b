/*
 * Snapshot of one issue: its overview items and whether it is fully loaded. The item list is
 * copied on construction, on read and on replacement, so no caller can change the list held
 * inside.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.IssueIdentifier;

public class IssueData {
    public final IssueIdentifier issueIdentifier;
    private      List<OverviewItem> spreads;
    private      boolean                      isLoaded;

    public IssueData(IssueIdentifier issueIdentifier, List<OverviewItem> spreads, boolean isLoaded) {
        this.issueIdentifier = issueIdentifier;
        this.spreads = new ArrayList<>(spreads);
        this.isLoaded = isLoaded;
    }

    public IssueData(IssueData item) {
        this.issueIdentifier = item.issueIdentifier;
        this.spreads = new ArrayList<>(item.spreads);
        this.isLoaded = item.isLoaded;
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public List<OverviewItem> getOverviewItems() {
        return new ArrayList<>(spreads);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Returns a copy holding the new items; the identifier and loaded flag carry over unchanged.
     */
    public IssueData setSpreads(List<OverviewItem> spreads) {
        IssueData item = new IssueData(this);
        item.spreads = new ArrayList<>(spreads);
        return item;
    }
}
