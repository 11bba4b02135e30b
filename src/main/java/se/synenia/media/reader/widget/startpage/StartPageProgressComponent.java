package se.synenia.media.reader.widget.startpage;

import se.synenia.media.reader.thread.EventBus;

/**
 * A start page component that shows a placeholder until its content has loaded. Each change of the
 * finished state is posted as a ComponentProgressEvent, so that a parent component can wait for
 * all of its children.
 */
public abstract class StartPageProgressComponent extends StartPageComponent {

    private boolean finished = false;

    public abstract void hidePlaceholder();

    public abstract void setupContent();

    public abstract boolean shouldAddToScrollView();

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        // Posted on every call, even when the value does not change.
        EventBus.getDefault().post(new ComponentProgressEvent(this));
    }

    public void registerOnEventBus() {
        // Paired with unRegisterOnEventBus when the component ends in onDestroyEntry.
        EventBus.getDefault().register(this);
    }

    public void unRegisterOnEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
