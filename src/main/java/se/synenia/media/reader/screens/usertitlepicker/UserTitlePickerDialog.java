/*
 * Bottom sheet that lists the user's title options and saves the one tapped. onCreate obtains the
 * view model and list adapter, and onViewCreated binds the list and header. onResume subscribes to
 * the view model's titles, close and error streams and forwards item clicks back to it. A
 * successful selection arrives as a close event and dismisses the sheet, while a failure arrives
 * as a message shown in a toast.
 */
package se.synenia.media.reader.screens.usertitlepicker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.RxBottomSheetDialogFragment;
import se.synenia.media.reader.model.CustomContentCollection;
import se.synenia.media.reader.screens.usertitlepicker.adapter.TitleAdapter;

import autodispose2.AutoDispose;
import androidx.lifecycle.ViewModelProvider;

public class UserTitlePickerDialog extends RxBottomSheetDialogFragment {

    private UserTitlePickerViewModel viewModel;
    private TitleAdapter adapter;

    private void close() {
        dismiss();
    }

    /**
     * getContext returns null when the fragment is not attached, so the message is dropped rather
     * than shown.
     */
    private void toast(String message) {
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void updateTitles(List<UserTitlePickerViewModel.DisplayTitle> displayTitles) {
        // The whole list is replaced, so the whole adapter is redrawn.
        adapter.setItems(displayTitles);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model comes from ViewModelProvider, so it is owned by this fragment.
        viewModel = new ViewModelProvider(this).get(UserTitlePickerViewModel.class);
        adapter = new TitleAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog layout is used when the fragment is shown as a dialog, and the fragment
        // layout when it is embedded without one.
        View view = inflater.inflate( getDialog() != null ? R.layout.dialog_user_title_picker
                        : R.layout.fragment_user_title_picker,
                container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each stream is bound to scope through AutoDispose, so the subscriptions are disposed
        // when that scope ends.
        viewModel.closePageEffect
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(o -> close());
        viewModel.titlesFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateTitles);
        viewModel.errorStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::toast);

        adapter.titleClickFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(v -> viewModel.titleClicked(v));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.title_list);
        recyclerView.setAdapter(adapter);

        TextView headerField = view.findViewById(R.id.title_label);
        Locale locale = getResources().getConfiguration().locale;
        // The header text comes from CustomContentCollection for this key, which is passed the
        // choose_title resource string and the configuration locale along with it.
        headerField.setText( CustomContentCollection.getString("text_select_preferred_title_header", getString(R.string.choose_title), locale));
    }
}
