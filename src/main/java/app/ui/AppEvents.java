/*
 * Keeps a process-wide registry of named event channels, shared by every caller of the singleton.
 * Each channel is created the first time its name is looked up. Producers and observers reach the
 * same channel by passing the same name to getChannel. clearChannels empties the registry, so the
 * next lookup of any name builds a fresh channel.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide event channels: one {@link MainThreadLiveData} of {@link SingleUseValue} per name
 * ({@link #CHANNEL_DIALOG_MESSAGES} carries Intents for Main_Activity's ActionReceiver,
 * {@link #CHANNEL_RUNNABLES} carries Runnables to run on the main thread). Any thread may post
 * with {@code dispatchValue}; screens observe a channel with {@code observe(owner, listener)}.
 */
public final class AppEvents {

    public static final String CHANNEL_DIALOG_MESSAGES = "CHANNEL_DIALOG_MESSAGES";
    public static final String CHANNEL_RUNNABLES = "CHANNEL_RUNNABLES";

    /**
     * Built eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AppEvents INSTANCE = new AppEvents();

    private final Map<String, MainThreadLiveData<SingleUseValue>> channels = new HashMap<>();

    public static AppEvents getInstance() {
        return INSTANCE;
    }

    /** Returns the channel of this name, creating it on first use. */
    public synchronized MainThreadLiveData<SingleUseValue> getChannel(String name) {
        // The check and the create both run under the instance lock, so two threads asking for the
        // same new name at once get one shared channel.
        MainThreadLiveData<SingleUseValue> channel = channels.get(name);
        if (channel == null) {
            channel = new MainThreadLiveData<>();
            channels.put(name, channel);
        }
        return channel;
    }

    /** Drops every channel, so a new login session starts without values left from the last one. */
    public synchronized void clearChannels() {
        channels.clear();
    }
}
