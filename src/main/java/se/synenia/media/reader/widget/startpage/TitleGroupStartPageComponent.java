/*
 * Shows one set of child issue components per title group, supplied by a TitleGroupDataSource and
 * stacked in a vertical LinearLayout. create stores the context, host view and key prefix, builds
 * the children and starts a background fetch of issue lists. For each group, a primary child is
 * made for the main titles and a secondary one for the insert titles, each from a StartPagePart
 * name with the group's title ids added to its params. On the event bus, a data source update
 * rebuilds the children and refetches. Each ComponentProgressEvent recounts the finished children,
 * and once all are done the placeholders are hidden and this component is marked finished.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleGroupDataSource;
import se.synenia.media.reader.database.TitleGroupIssueComponentDataSource;
import se.synenia.media.reader.event.TitleGroupDataSourceUpdatedEvent;
import se.synenia.media.reader.job.FetchIssueListsJob;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.TitleGroup;
import se.synenia.media.reader.model.startpage.StartPagePart;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ConnectivityUtils;

public class TitleGroupStartPageComponent extends StartPageProgressComponent {

    private static final String TAG = TitleGroupStartPageComponent.class.getSimpleName();

    /**
     * Built from the params' group types in the constructor; update events are matched against it
     * with equals.
     */
    private TitleGroupDataSource dataSource;
    private StartPageView startPageView = null;
    private final int id;
    private TitleGroupStartPageComponentParams params;
    private String keyPrefix = null;
    private Context context = null;
    /**
     * Holds only the children that received a data source with titles; used for progress counting
     * and for forwarding lifecycle calls.
     */
    private List<StartPageProgressComponent> childComponents = new ArrayList<>();
    private LinearLayout contentView = null;

    public TitleGroupStartPageComponent(int id, TitleGroupStartPageComponentParams params) {
        this.id = id;
        this.params = params;
        dataSource = new TitleGroupDataSource(params.getGroupTypes());
        // Registers before create runs. invalidate, onDestroyEntry and onDestroyView each
        // unregister both this component and the data source.
        registerOnEventBus();
    }

    /**
     * Runs only when online. Empty per-title issue caches are loaded, the title ids of every group
     * are gathered, and one FetchIssueListsJob is posted. Its onDone only logs failures, with an
     * extra stack trace for IOExceptions.
     */
    private void fetchIssues() {
        if (ConnectivityUtils.isConnectedToInternet()) {
            List<Integer> titlesToFetch = new ArrayList<>();

            for (TitleGroup titleGroup : dataSource.getTitleGroups()) {
                for (Title title : titleGroup.getTitles()) {
                    IssueInfoCache cache = IssueInfoCache.getCache(title.getId());
                    if (cache.isEmpty()) {
                        cache.load();
                    }
                }
                // Ids are appended group by group, so a title in two groups appears twice in the
                // list.
                titlesToFetch.addAll(titleGroup.titleIds);
            }

            FetchIssueListsJob job = new FetchIssueListsJob(titlesToFetch, 10, null) {
                @Override
                public void onDone(List<Integer> titlesToFetch, List<Integer> successes, Map<List<Integer>, Exception> failures) {
                    for (Map.Entry<List<Integer>, Exception> entry : failures.entrySet()) {
                        Log.e(TitleGroupStartPageComponent.TAG, "Failed to fetch issue list. Title " + entry.getKey());
                        Exception exception = entry.getValue();
                        if (exception instanceof IOException) {
                            Log.e(TitleGroupStartPageComponent.TAG, "Error writing to file: " + exception.getMessage(), exception);
                        }
                    }
                }
            };
            ApiRequestHandler.postRequest(job);
        }
    }

    private synchronized void updateChildComponents() {
        contentView.removeAllViews();
        childComponents.clear();
        // With no groups, no child will ever report progress, so the component is marked finished
        // at once.
        if (dataSource.getTitleGroups().isEmpty()) {
            setFinished(true);
            return;
        }
        setFinished(false);
        // One main-thread task is posted per group, so the children are added after this method
        // returns, in group order.
        for (final TitleGroup group : dataSource.getTitleGroups()) {
            Dispatch.async.main(() -> {
                ComponentHolder primaryComponent = params.primaryComponent;
                ComponentHolder secondaryComponent = params.secondaryComponent;
                // An empty component name leaves that slot out for the group.
                if (!primaryComponent.name.isEmpty()) {
                    addChildComponentView(primaryComponent, group, TitleGroup.TitleType.main);
                }
                if (!secondaryComponent.name.isEmpty()) {
                    addChildComponentView(secondaryComponent, group, TitleGroup.TitleType.insert);
                }
            });
        }
    }

    public void addChildComponentView(ComponentHolder componentHolder, final TitleGroup group, TitleGroup.TitleType type) {

        // The holder's params are copied so that adding "titles" does not change the shared
        // holder.
        Map<String, Object> params = new HashMap<>(componentHolder.params);
        if (group.titleIds != null) {
            params.put("titles", group.titleIds);
        }

        StartPageProgressComponent component;
        StartPagePart part = StartPagePart.fromName(componentHolder.name, params);
        // An unknown name gives no part and a null component, which fails the instanceof check
        // below, so nothing is added.
        if (part != null) {
            component = part.createComponent();
        } else {
            component = null;
        }

        if (component instanceof StartPageIssueComponent) {
            // Created with no saved state and the parent's key prefix. The view returned here is
            // discarded; getContentView is what gets added.
            component.create(context, contentView, startPageView, null, keyPrefix);
            IssueComponentDataSource dataSource = new TitleGroupIssueComponentDataSource(group, type);

            // A group with no titles of this type leaves the created component out of both the
            // layout and childComponents.
            if (dataSource.getTitleIds().isEmpty()) {
                return;
            }

            ((StartPageIssueComponent) component).setDataSource(dataSource);
            View componentView = ((StartPageIssueComponent) component).getContentView();
            contentView.addView(componentView);

            if (component instanceof StartPageComponentWithHeader) {
                StartPageComponentWithHeader headerComponent = (StartPageComponentWithHeader) component;
                CustomStringBuilder customStringBuilder = new CustomStringBuilder();
                CustomStringBuilder.Fetcher fetcher = new CustomStringBuilder.Fetcher() {
                    @Override
                    public void fetch(CustomStringBuilder.FetchCallback callback) {
                        // Joins the main titles' names with ", ", for example "A, B". The first
                        // flag keeps the separator off the front.
                        StringBuilder builder = new StringBuilder();
                        boolean first = true;
                        for (Title title : group.getTitles(TitleGroup.TitleType.main)) {
                            if (!first) {
                                builder.append(", ");
                            }
                            first = false;
                            builder.append(title.getName());
                        }
                        callback.onFetched(builder.toString());
                    }
                };
                // The same main-title fetcher serves two keys, and the inset key joins the insert
                // titles the same way.
                customStringBuilder.addFetcher("subscription_name", fetcher);
                customStringBuilder.addFetcher("subscription_standard_titles", fetcher);
                customStringBuilder.addFetcher("subscription_inset_titles", new CustomStringBuilder.Fetcher() {
                    @Override
                    public void fetch(CustomStringBuilder.FetchCallback callback) {
                        StringBuilder builder = new StringBuilder();
                        boolean first = true;
                        for (Title title : group.getTitles(TitleGroup.TitleType.insert)) {
                            if (!first) {
                                builder.append(", ");
                            }
                            first = false;
                            builder.append(title.getName());
                        }
                        callback.onFetched(builder.toString());
                    }
                });
                // Builds the header from the template in the "header" param, and the finished text
                // is handed to the child's setHeaderText.
                customStringBuilder.make((String) params.get("header"), false, new CustomStringBuilder.OnDoneListener() {
                    @Override
                    public void onDone(String text) {
                        headerComponent.setHeaderText(text);
                    }
                });
            }
            childComponents.add(component);

            // Triggers a recount in the ComponentProgressEvent handlers, including this class's
            // own handler.
            EventBus.getDefault().post(new ComponentProgressEvent(component));
        }
    }

    @Override
    public View create(Context context, ViewGroup parent, StartPageView startPageView, Bundle savedInstanceState, String keyPrefix) {
        this.context = context;
        this.startPageView = startPageView;
        this.keyPrefix = keyPrefix;
        // Just use a linear layout and put all child components under it.
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        updateChildComponents();
        fetchIssues();
        return contentView;
    }

    @Override
    public void hidePlaceholder() {
    }

    /**
     * Besides forwarding to the children, this unregisters from the bus, so the component receives
     * no further updates or progress events.
     */
    @Override
    public void invalidate() {
        for (StartPageProgressComponent component : childComponents) {
            component.invalidate();
        }
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    @Override
    public void onDestroyEntry() {
        for (StartPageProgressComponent component : childComponents) {
            component.onDestroyEntry();
        }
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    @Override
    public void onDestroyView() {
        for (StartPageProgressComponent component : childComponents) {
            component.onDestroyView();
        }
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    public void onEventMainThread(TitleGroupDataSourceUpdatedEvent event) {
        // Reacts only to updates of its own data source. The rebuild is posted to the main thread,
        // while the fetch starts at once.
        if (event.dataSource.equals(dataSource)) {
            Dispatch.async.main(this::updateChildComponents);
            fetchIssues();
        }
    }

    /**
     * Recounts on any progress event, whichever component sent it. For example, with 3 children
     * and 2 finished nothing happens; when the third finishes, the placeholders are hidden on the
     * main thread. The isFinished check stops later events from repeating this, and the size check
     * keeps an empty list from counting as done.
     */
    public void onEventMainThread(ComponentProgressEvent event) {
        int numberOfFinishedEntries = 0;
        for (StartPageProgressComponent component : childComponents) {
            if (component.isFinished()) {
                numberOfFinishedEntries++;
            }
        }
        if (numberOfFinishedEntries == childComponents.size() && !isFinished() && childComponents.size() > 0) {
            Dispatch.async.main(() -> {
                for (StartPageProgressComponent component : childComponents) {
                    component.hidePlaceholder();
                }
            });
            setFinished(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String keyPrefix) {
    }

    /**
     * Content is built in create, so there is nothing to do here.
     */
    @Override
    public void setupContent() {}

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }

}
