// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    /** Higher priorities run first; dispatch stops once the event is cancelled. */
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority);

    default <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        registerEvent(eventClass, onEvent, 0);
    }
}
