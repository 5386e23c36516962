// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

public class Event {
    private final boolean cancellable;
    private volatile boolean cancelled;

    protected Event(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /** Returns false when this kind of event cannot be cancelled. */
    public boolean cancel() {
        if (!cancellable) return false;
        cancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
