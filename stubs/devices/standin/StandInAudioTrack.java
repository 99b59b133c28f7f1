package standin;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the host's sound output: a Robolectric shadow of AudioTrack, named in
 * src/test/resources/robolectric.properties. Robolectric's own drops the PCM written as shorts; this one keeps it.
 */
@Implements(AudioTrack.class)
public class StandInAudioTrack extends ShadowAudioTrack {
    /** what every track was given to play, a write at a time */
    public static final List<short[]> played = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Ignores isBlocking; a real non-blocking write may accept fewer shorts.
        played.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        return sizeInShorts;
    }
}
