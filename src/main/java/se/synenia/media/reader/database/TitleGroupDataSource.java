/*
 * Holds the cached title groups for a set of group types and keeps them current. It registers on
 * the EventBus when constructed and, on TitleGroupsUpdatedEvent, rereads TitleCache.getGroups. It
 * posts TitleGroupDataSourceUpdatedEvent only when group membership changed. Owners call
 * unregisterOnEventBus when they are done.
 */
package se.synenia.media.reader.database;

import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.event.TitleGroupDataSourceUpdatedEvent;
import se.synenia.media.reader.model.TitleGroup;
import se.synenia.media.reader.thread.EventBus;

public class TitleGroupDataSource {

    public List<TitleGroup> titleGroups;
    private List<TitleGroup.GroupType> groupTypes;

    public TitleGroupDataSource(List<TitleGroup.GroupType> groupTypes) {
        this.groupTypes = groupTypes;
        titleGroups = TitleCache.getGroups(groupTypes);
        registerOnEventBus();
    }

    private void registerOnEventBus() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            // Registration failures are ignored.
        }
    }

    /**
     * Groups are compared by position, using only their title ids after sorting. For example,
     * [[3,1]] equals [[1,3]], while [[1]] and [[1,2]] differ by size. Group types and order inside
     * a group are not compared.
     */
    private boolean titleGroupsEqual(List<TitleGroup> titleGroups1, List<TitleGroup> titleGroups2) {
        if(titleGroups1.size() != titleGroups2.size()) {
            return false;
        }

        for(int i = 0; i < titleGroups1.size(); i++) {
            List<Integer> titleIds1 = titleGroups1.get(i).getTitleIds();
            List<Integer> titleIds2 = titleGroups2.get(i).getTitleIds();

            Collections.sort(titleIds1);
            Collections.sort(titleIds2);

            if(titleIds1.size() != titleIds2.size()) {
                return false;
            }

            for(int j = 0; j < titleIds1.size(); j++) {
                if(!titleIds1.get(j).equals(titleIds2.get(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    public List<TitleGroup> getTitleGroups() {
        return titleGroups;
    }

    public void onEventMainThread(TitleGroupsUpdatedEvent event) {
        List<TitleGroup> updatedTitleGroups = TitleCache.getGroups(groupTypes);
        // An unchanged membership keeps the old list and posts nothing, so listeners skip
        // redundant refreshes.
        if(titleGroupsEqual(titleGroups, updatedTitleGroups)) {
            return;
        }
        titleGroups = updatedTitleGroups;
        TitleGroupDataSourceUpdatedEvent.post(this);
    }

    public void unregisterOnEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
