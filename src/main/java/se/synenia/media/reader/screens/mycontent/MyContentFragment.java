/*
 * Lists the user's downloaded issues in a grid whose column count follows the screen width. The
 * ViewModel and adapter are created in onCreate, the grid is wired in onViewCreated, and in
 * onResume the fragment subscribes to the ViewModel's item list and empty-state streams and routes
 * the adapter's item, download and delete clicks back to the ViewModel. Delete first goes through
 * a confirmation dialog. Header, loading and retry rows take a full grid row; every other row
 * takes one cell.
 */
package se.synenia.media.reader.screens.mycontent;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.archive.adapter.GridItemWithPadding;
import se.synenia.media.reader.screens.archive.adapter.SearchArchiveAdapter;
import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;
import se.synenia.media.reader.utils.ErrorDialogBuilder;
import se.synenia.media.reader.utils.Preferences;

import autodispose2.AutoDispose;

public class MyContentFragment extends BaseFragment {
    /**
     * Set in onViewCreated; onConfigurationChanged checks it for null because it may run before
     * the view exists.
     */
    private RecyclerView listView;
    private GridLayoutManager layoutManager;
    private MyContentViewModel viewModel;
    private SearchArchiveAdapter adapter;
    /**
     * Shown only when showDownloadsStream reports that there are no downloaded items.
     */
    private View topBar, noDownloadsView;

    /**
     * Width in dp divided by 180, floored; for example, 1080 px at density 3 is 360 dp, giving 2
     * columns, and 800 dp gives 4. Without a context it returns 2.
     */
    private int getSpancount() {
        Context context = getContext();
        if (context == null) {
            return 2;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        if (widthDp < 180) {
            return 2;
        }
        return (int) (widthDp / 180);
    }

    private void openRemoveIssueDialog(ArchiveAdapterItem item) {
        // OK sends the item to the ViewModel for deletion and then closes the dialog; cancel just
        // closes it.
        new ErrorDialogBuilder(getActivity(), R.string.archive_delete_issue, R.string.archive_delete_issue_sub)
                .setOnCancel(Dialog::dismiss).setOnOk(dialog -> {
            viewModel.deleteItemClicked(item);
            dialog.dismiss();
        });
    }

    private void setupTopBar() {
        if (topBar != null) {
            topBar.setBackgroundColor(Preferences.getTopbarColor());
        }
    }

    private void showDownloadsView(boolean downloadsAvailable) {
        if (downloadsAvailable) {
            noDownloadsView.setVisibility(View.GONE);
        } else {
            noDownloadsView.setVisibility(View.VISIBLE);
        }
    }

    private void updateItems(List<ArchiveAdapterItem> items) {
        adapter.setItems(items);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listView != null && layoutManager != null) {
            // Recomputes columns for the new width; the span size lookup reads getSpanCount at
            // call time, so full-row items follow the change.
            layoutManager.setSpanCount(getSpancount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, and the adapter is created here so
        // onViewCreated and onResume share one instance.
        viewModel = new ViewModelProvider(this).get(MyContentViewModel.class);
        adapter = new SearchArchiveAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_content, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume subscribes again; the scope field from BaseFragment decides when these
        // subscriptions are disposed.
        viewModel.itemsStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateItems);

        // The ViewModel delivers these on the main thread, so the callbacks can touch views and
        // the adapter directly.
        viewModel.showDownloadsStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::showDownloadsView);

        adapter.itemClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(viewModel::itemClicked);

        adapter.downloadClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(viewModel::downloadItemClicked);

        adapter.deleteClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::openRemoveIssueDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topBar = view.findViewById(R.id.top_bar);
        noDownloadsView = view.findViewById(R.id.no_downloads_view);
        setupTopBar();

        // setup recycler view
        listView = view.findViewById(R.id.my_content_list);
        listView.addItemDecoration(new GridItemWithPadding());

        layoutManager = new GridLayoutManager(getContext(), getSpancount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // View types 4, 5 and 6 span the whole row
                if (viewType == SearchArchiveAdapter.VIEW_TYPE_HEADER || viewType == SearchArchiveAdapter.VIEW_TYPE_LOADING || viewType == SearchArchiveAdapter.VIEW_TYPE_RETRY) {
                    // Returning the full span count makes the item fill the whole row.
                    return layoutManager.getSpanCount();
                }

                return 1;
            }
        });
        listView.setLayoutManager(layoutManager);
        // RecyclerView throws if stable ids change while the adapter has observers, so this must
        // stay before setAdapter.
        adapter.setHasStableIds(true);
        // With no item animator, list updates are applied without change or move animations.
        listView.setItemAnimator(null);
        listView.setAdapter(adapter);
    }
}
