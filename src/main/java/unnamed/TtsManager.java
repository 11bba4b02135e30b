package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import se.synenia.media.reader.expansion.ExpansionFileDownloader;
import se.synenia.tts.TtsService;
import se.synenia.tts.Voice;

/**
 * The speech of the app: starts the engine, and tells which voices there are, which one is in use
 * and whether voice data is being downloaded. Each stream gives its latest value to a new
 * subscriber at once.
 */
public class TtsManager {

    public enum DownloadState {
        IDLE,
        DOWNLOADING
    }

    /**
     * The voice in use; voice is null when there is none.
     */
    public static class CurrentVoice {
        public final Voice voice;

        public CurrentVoice(Voice voice) {
            this.voice = voice;
        }
    }

    private static TtsManager instance = null;

    /**
     * Each subject starts with a value, so a subscriber always gets one at once. RxJava does not
     * accept null values, so "no voice" is a CurrentVoice holding null.
     */
    private final BehaviorSubject<DownloadState> downloadState = BehaviorSubject.createDefault(DownloadState.IDLE);
    private final BehaviorSubject<CurrentVoice> currentVoice = BehaviorSubject.createDefault(new CurrentVoice(null));
    private final BehaviorSubject<List<Voice>> voices = BehaviorSubject.createDefault(Collections.emptyList());

    /**
     * hide() lets subscribers listen without pushing values of their own.
     */
    public final Observable<DownloadState> downloadStateObservable = downloadState.hide();
    public final Observable<CurrentVoice> currentVoiceObservable = currentVoice.hide();
    public final Observable<List<Voice>> voicesObservable = voices.hide();

    public static synchronized TtsManager getInstance() {
        if (instance == null) {
            instance = new TtsManager();
        }
        return instance;
    }

    /**
     * Starts the engine and the download of the voices of the set voiceSetName. The engine's
     * voices are known once it has started.
     */
    public synchronized void init(Context context, String voiceSetName, ExpansionFileDownloader expansionFileDownloader) {
        // The old list is cleared until the engine reports its voices; the current voice is kept,
        // so onTtsInit can keep it.
        voices.onNext(Collections.emptyList());
        // The status passed to the callback is not looked at: onTtsInit runs whatever it is.
        TtsService.init(context, status -> onTtsInit());
        expansionFileDownloader.download(voiceSetName)
                .subscribe(downloadState::onNext, error -> downloadState.onNext(DownloadState.IDLE));
    }

    /**
     * The voice in use stays if the engine has it, else the engine's first voice is used.
     */
    private synchronized void onTtsInit() {
        List<Voice> available = Arrays.asList(TtsService.getVoices());
        Voice selected = currentVoice.getValue().voice;
        // With no voice yet (null), the first voice is taken; with no voices at all, the selection
        // is null.
        if (!available.contains(selected)) {
            selected = available.isEmpty() ? null : available.get(0);
        }
        // The list is published before the selection, so a subscriber reacting to the new voice
        // already finds it in the latest list.
        voices.onNext(available);
        currentVoice.onNext(new CurrentVoice(selected));
    }

    public synchronized void selectVoice(Voice voice) {
        // voice must not be null, since equals is called on it.
        TtsService.setVoice(voice, !voice.equals(currentVoice.getValue().voice));
        currentVoice.onNext(new CurrentVoice(voice));
    }
}
