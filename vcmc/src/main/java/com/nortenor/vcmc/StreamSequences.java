package com.nortenor.vcmc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/** Per-session frame numbering for outside audio streams (one counter per source stream). */
final class StreamSequences {
    private static final int MAX_STREAMS = 256;
    private static final long IDLE_MILLIS = 30000L;

    private final Map<UUID, Stream> streams = new HashMap<>();

    /** Next frame sequence of the stream, or null when the table is full. */
    synchronized Integer nextSequence(UUID streamId) {
        // A new stream starts at 1.
        long now = System.currentTimeMillis();
        Stream stream = streams.get(streamId);
        if (stream == null) {
            // Idle streams are evicted only once the table is full. If none has been idle for over
            // 30 s, the new stream is refused and nothing is created.
            if (streams.size() >= MAX_STREAMS) {
                Iterator<Stream> iterator = streams.values().iterator();
                while (iterator.hasNext()) {
                    if (now - iterator.next().lastUsed > IDLE_MILLIS) iterator.remove();
                }
                if (streams.size() >= MAX_STREAMS) return null;
            }
            stream = new Stream();
            streams.put(streamId, stream);
        }
        // Any use, including the first, restarts the idle timer.
        stream.lastUsed = now;
        return ++stream.sequence;
    }

    private static final class Stream {
        int sequence;
        long lastUsed;
    }
}
