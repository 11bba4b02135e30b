/*
 * Builds the rows for the voice picker from three streams of the TTS manager: download state,
 * current voice and available voices. Each time any of them emits, once all three have emitted at
 * least once, the rows are rebuilt and voiceIdMap is refilled so that selectVoice can turn a
 * clicked id back into a Voice.
 */
package se.synenia.media.reader.screens.voiceselect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.screens.voiceselect.adapter.model.DownloadDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.tts.Voice;

import unnamed.TtsManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.lifecycle.ViewModel;
import io.reactivex.rxjava3.core.Observable;

public class VoiceSelectViewModel extends ViewModel {

    private TtsManager ttsManager = TtsManager.getInstance();
    private Map<String, Voice> voiceIdMap = new HashMap<>();
    private Observable<TtsManager.CurrentVoice> currentVoiceStream = ttsManager.currentVoiceObservable;

    /**
     * defer builds a fresh combineLatest for each subscriber, so each subscription made in the
     * fragment's onResume subscribes to the manager's streams anew.
     */
    public Observable<List<VoiceSelectDisplayObject>> voiceStream = Observable.defer(() -> {
        return Observable.combineLatest(ttsManager.downloadStateObservable,
                currentVoiceStream,
                ttsManager.voicesObservable,
                (downloadState, currentVoice, voices) -> {
                    return convertToDisplayObject(downloadState, currentVoice.voice, voices);
                });
    }).observeOn(AndroidSchedulers.mainThread());


    private List<VoiceSelectDisplayObject> convertToDisplayObject(TtsManager.DownloadState downloadState,
                                                                  Voice selectedVoice,
                                                                  List<Voice> voices) {
        List<VoiceSelectDisplayObject> voicesAndDownloadObjects = new ArrayList<>();

        if (downloadState == TtsManager.DownloadState.DOWNLOADING) {
            voicesAndDownloadObjects.add(new DownloadDisplayObject());
        }

        // With no current voice, an empty id is used so the comparison below needs no null check.
        String selectedVoiceId = selectedVoice != null ? selectedVoice.getName() : "";

        voiceIdMap.clear();
        for (Voice voice : voices) {
            voiceIdMap.put(voice.getName(), voice);
            boolean isSelected = voice.getName().equals(selectedVoiceId);
            // The voice name serves as both id and label; with two voices of the same name, the
            // map keeps the later one.
            voicesAndDownloadObjects.add(new VoiceDisplayObject(voice.getName(), voice.getName(), isSelected, voice));
        }

        return voicesAndDownloadObjects;
    }

    public void selectVoice(String voiceId) {
        // Ids not present in the latest emitted list are ignored.
        Voice voiceToSelect = voiceIdMap.get(voiceId);
        if (voiceToSelect != null) {
            ttsManager.selectVoice(voiceToSelect);
        }
    }
}
