/*
 * Makes a ViewModel an AutoDispose lifecycle scope whose state lives in a BehaviorSubject. The
 * state starts at CREATED and moves to CLEARED in onCleared. When something binds, AutoDispose
 * passes the current state through correspondingEvents to learn which event ends the subscription.
 */
package se.synenia.media.reader.utils;

import androidx.lifecycle.ViewModel;

import autodispose2.lifecycle.CorrespondingEventsFunction;
import autodispose2.lifecycle.LifecycleEndedException;
import autodispose2.lifecycle.LifecycleScopeProvider;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * ViewModel that is an AutoDispose scope: subscriptions bound to it are disposed when the view
 * model is cleared.
 */
public abstract class AutoDisposeViewModel extends ViewModel
        implements LifecycleScopeProvider<AutoDisposeViewModel.ViewModelEvent> {

    public enum ViewModelEvent {
        CREATED, CLEARED
    }

    /**
     * Binding while CREATED ends the subscription at CLEARED, and binding once CLEARED throws, so
     * nothing can stay bound past clearing.
     */
    private static final CorrespondingEventsFunction<ViewModelEvent> CORRESPONDING_EVENTS = event -> {
        switch (event) {
            case CREATED:
                return ViewModelEvent.CLEARED;
            default:
                throw new LifecycleEndedException("Cannot bind to a cleared view model");
        }
    };

    /**
     * The default value makes peekLifecycle return CREATED from construction on, and a new
     * subscriber gets the latest state at once.
     */
    private final BehaviorSubject<ViewModelEvent> lifecycleEvents = BehaviorSubject.createDefault(ViewModelEvent.CREATED);

    @Override
    public Observable<ViewModelEvent> lifecycle() {
        return lifecycleEvents.hide();
    }

    @Override
    public CorrespondingEventsFunction<ViewModelEvent> correspondingEvents() {
        return CORRESPONDING_EVENTS;
    }

    @Override
    public ViewModelEvent peekLifecycle() {
        return lifecycleEvents.getValue();
    }

    /**
     * Ends the scope, which disposes everything bound to it.
     */
    @Override
    protected void onCleared() {
        // Emitting CLEARED ends every subscription bound while CREATED, and any later bind fails
        // in the mapping above.
        lifecycleEvents.onNext(ViewModelEvent.CLEARED);
        super.onCleared();
    }
}
