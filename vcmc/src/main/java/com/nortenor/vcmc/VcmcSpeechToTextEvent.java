package com.nortenor.vcmc;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before a speech-to-text line is shown; listeners may change the text or cancel it. */
public class VcmcSpeechToTextEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so every instance shares this one
     * list and both getters must return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String eventId;
    private final Player speaker;
    private final String locale;
    /**
     * Not final because listeners may rewrite it, so read getText only after the event has been
     * called.
     */
    private String text;
    private boolean cancelled;

    public VcmcSpeechToTextEvent(String eventId, Player speaker, String text, String locale) {
        this.eventId = eventId;
        this.speaker = speaker;
        this.text = text;
        this.locale = locale;
    }

    public String getEventId() { return eventId; }

    public Player getSpeaker() { return speaker; }

    public String getLocale() { return locale; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
