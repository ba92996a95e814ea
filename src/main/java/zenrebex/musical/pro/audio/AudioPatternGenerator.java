/*
 * Builds a mixed PCM buffer from short sound samples laid out by a step pattern. The constructor
 * decodes each named asset into 16-bit samples. generatePattern then places one sample per step,
 * mixes overlapping samples by clipped addition, and lays the pattern out twice.
 */
package zenrebex.musical.pro.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPatternGenerator {

    AssetManager assets;
    short[][] audioData;

    public AudioPatternGenerator(String[] samples, Context context) throws IOException {
        assets = context.getAssets();
        // Slot i holds the decoded asset samples[i], and pattern entries index into this array.
        audioData = new short[samples.length][];
        for (int i = 0; i < samples.length; i++) {
            audioData[i] = loadPCMFromAsset(samples[i]);
        }
    }

    /**
     * The buffer holds 2 × steps × framesEach shorts, and step i starts at offset i × framesEach.
     * With 4 steps and framesEach 1000 that is 8000 shorts. A sample longer than framesEach spills
     * into later steps and is summed with them there.
     */
    public short[] generatePattern(int[] pattern, int framesEach) {
        short[] audioPattern = new short[pattern.length * framesEach * 2];
        for (int i = 0; i < pattern.length; i++) {
            mixInAt(audioPattern, audioData[pattern[i]], i * framesEach );
        }
        // The second pass repeats the pattern into the second half. For example, i = 5 reuses
        // pattern[1] at offset 5000, so the tail of the last first-pass sample mixes into the
        // start of the repeat.
        for (int i = pattern.length; i < pattern.length * 2; i++) {
            mixInAt(audioPattern, audioData[pattern[i-pattern.length]], i * framesEach );
        }
        return audioPattern;
    }

    private short[] loadPCMFromAsset(String filename) throws IOException {
        AssetFileDescriptor fd = assets.openFd(filename);
        // AssetManager.openFd only works for assets stored uncompressed in the package.
        int filesize = (int) fd.getLength();
        fd.close();
        byte[] bytedata = new byte[filesize];
        InputStream in = assets.open(filename);
        in.read(bytedata);
        in.close();
        // Each sample takes two bytes, so an odd trailing byte is dropped.
        short[] audiodata = new short[filesize/2];
        ByteBuffer bb = ByteBuffer.wrap(bytedata);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < filesize/2; i++) {
            audiodata[i] = bb.getShort();
        }

        return audiodata;
    }

    private void mixInAt(short[] initial, short[] newData, int location) {
        // The loop stops at the end of the destination, which cuts off any part of newData that
        // would run past it.
        for (int i = location; i < Math.min(initial.length, newData.length + location); i++) {
            initial[i] = addWithClipping(initial[i], newData[i-location]); // Mix audio data
        }
    }

    private short addWithClipping(short a, short b) {
        short result = Short.MIN_VALUE;
        // The sum is taken in int so it can leave the short range before clamping. 30000 + 10000 =
        // 40000 becomes 32767. -30000 + -10000 fails both branches and keeps Short.MIN_VALUE.
        int sum = a + b;
        if (sum > Short.MAX_VALUE) result = Short.MAX_VALUE;
        else if (sum >= Short.MIN_VALUE) result = (short) sum;
        return result;
    }
}
