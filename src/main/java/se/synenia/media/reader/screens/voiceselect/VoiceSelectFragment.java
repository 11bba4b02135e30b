/*
 * Shows the list of speech voices and lets the user pick one. The view model supplies ready-made
 * rows; this fragment adds a header row, hands the rows to VoiceSelectAdapter, and sends voice ids
 * clicked in the adapter back to the view model, which passes the matching voice to the speech
 * manager. The adapter is created in onViewCreated, which runs before onResume, where both streams
 * are subscribed and tied to the fragment's disposal scope.
 */
package se.synenia.media.reader.screens.voiceselect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.voiceselect.adapter.VoiceSelectAdapter;
import se.synenia.media.reader.screens.voiceselect.adapter.model.HeaderDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.media.reader.utils.Preferences;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import autodispose2.AutoDispose;
import androidx.lifecycle.ViewModelProvider;

public class VoiceSelectFragment extends BaseFragment {

    private View topBar;
    private VoiceSelectViewModel viewModel;
    private VoiceSelectAdapter voiceSelectAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProvider keeps the same view model across configuration changes, so its voice
        // id map survives rotation.
        viewModel = new ViewModelProvider(this).get(VoiceSelectViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_voice, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        viewModel.voiceStream
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(voiceDisplayObjects -> updateVoices(voiceDisplayObjects));

        voiceSelectAdapter.voiceClickedStream
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(id -> viewModel.selectVoice(id));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topBar = view.findViewById(R.id.top_bar);
        setupTopBar();

        view.findViewById(R.id.back_button)
            .setOnClickListener(view1 -> {
                // requireNonNull throws if the fragment is no longer attached to an activity.
                Objects.requireNonNull(getActivity()).finish();
            });

        RecyclerView listView = view.findViewById(R.id.voice_list);
        voiceSelectAdapter = new VoiceSelectAdapter();

        listView.setAdapter(voiceSelectAdapter);
    }

    private void setupTopBar() {
        topBar.setBackgroundColor(Preferences.getTopbarColor());
    }

    private void updateVoices(List<VoiceSelectDisplayObject> voices) {
        // Inserts the header at index 0, before any downloading row, in the list the view model
        // emitted rather than in a copy.
        voices.add(0, new HeaderDisplayObject(getString(R.string.choose_which_voice_to_use_for_speech_synthesis)));
        voiceSelectAdapter.setItems(voices);
    }
}
