package standin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the phone's microphone under Robolectric: plays 16-bit mono 44100 Hz samples into
 * AudioRecord's reads at the pace a real microphone delivers them, then silence.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource 
{
	private final short[] samples;
	private int position = 0;
	
	public Microphone(short[] samples) 
	{
		this.samples = samples;
	}
	
	/**
	 * The samples of a 16-bit mono 44100 Hz PCM WAV file.
	 */
	public Microphone(File wav) throws Exception 
	{
		byte[] bytes = AudioSystem.getAudioInputStream(wav).readAllBytes();
		samples = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
	}
	
	public Microphone play() 
	{
		ShadowAudioRecord.setSource(this);
		return this;
	}
	
	public long millis() 
	{
		return samples.length * 1000L / 44100;
	}
	
	@Override
	public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) 
	{
		int count = Math.max(0, Math.min(sizeInShorts, samples.length - position));
		System.arraycopy(samples, position, audioData, offsetInShorts, count);
		Arrays.fill(audioData, offsetInShorts + count, offsetInShorts + sizeInShorts, (short) 0);
		position += count;
		try 
		{
			Thread.sleep(sizeInShorts * 1000L / 44100);
		} catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}
}
