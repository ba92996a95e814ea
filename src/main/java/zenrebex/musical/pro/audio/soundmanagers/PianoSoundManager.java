/*
 * Common contract of MidiSoundManager and LowMemoryMidiSoundManager. Notes are MIDI numbers, init
 * loads a range for an instrument, and playSound returns a SoundPool stream ID or -1.
 */
package zenrebex.musical.pro.audio.soundmanagers;

public interface PianoSoundManager {
	
	public void setMuted(boolean muted);
	
	public boolean getMuted();
	
	public byte getInstrument();
	
	public void init(int instrument);
	
	public void init(int instrument, int startNote, int endNote);
	
	public void loadMore(int startNote, int endNote);
	
	public boolean isInstrumentPreloaded(int instrument);
	
	public void release();

    public void stopStream(int stream);
    
    public void fadeStream(int stream, int volume);
    
    public void fadeStream(int streamID);

    public int playSound(int sound, float volume);

    public int playSound(int sound);
}
