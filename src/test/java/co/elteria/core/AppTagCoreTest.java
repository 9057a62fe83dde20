/*
 * Checks AppTagCore's signal path and its choice of recorder. The first test plays one whole read
 * of a single tone through the Microphone source, records each onDataRecieved result along with
 * the core's frequency at that moment, and waits for a void report from the silence that follows
 * before closing the core. The second test installs a shadow that lets 8-bit recorders open, calls
 * the private findAudioRecord by reflection, and expects a 16-bit recorder.
 */
package co.elteria.core;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.Microphone;

@RunWith(RobolectricTestRunner.class)
public class AppTagCoreTest 
{
	@Test
	public void steadyToneIsFoundInEachSpanAndSilenceIsVoid() throws Exception 
	{
		AppTagCore core = AppTagCore.getInstance();
		// Thread-safe lists and counter, because the core's callbacks fill them while the test
		// thread polls them.
		List<double[]> data = new CopyOnWriteArrayList<double[]>();
		List<Double> frequencies = new CopyOnWriteArrayList<Double>();
		AtomicInteger voids = new AtomicInteger();
		core.setSignalUpdateListener(new SignalUpdateListener() 
		{
			@Override
			public void onDataRecieved(double[] results) 
			{
				data.add(results);
				// The frequency is read inside the callback, so it belongs to that same read.
				frequencies.add(core.getFrequency());
			}
			
			@Override
			public void onVoidRecieved() 
			{
				voids.incrementAndGet();
			}
			
			@Override
			public void onError() 
			{
			}
		});
		// One whole read of the tone for '9', 19048 Hz, then silence
		new Microphone(AppTagControlConnectionTest.tones("9", 32768)).play();
		core.wakeup();
		AppTagControlConnectionTest.await(() -> voids.get() > 0);
		core.close();
		// Waits until recording has ended, so no late callback can change the counts checked
		// below.
		AppTagControlConnectionTest.await(() -> !core.shouldRecord);
		assertEquals(1, data.size());
		// The test expects 64 values from the 32768-sample read, each within 43 Hz of the played
		// tone.
		assertEquals(64, data.get(0).length);
		for (double frequency : data.get(0)) 
		{
			assertEquals(19048, frequency, 43);
		}
		assertEquals(19048, frequencies.get(0), 43);
	}
	
	/**
	 * A phone on which 8-bit recorders open too; its minimum buffer is Robolectric's for 16 bit.
	 */
	@Implements(AudioRecord.class)
	public static class EightBitPhone 
	{
		@Implementation
		protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) 
		{
			// Depends only on the rate, not the format, so the 8-bit query also returns a usable
			// size.
			return sampleRateInHz / 2;
		}
	}
	
	@Test
	@Config(shadows = EightBitPhone.class)
	public void recordsShortsAs16BitWhere8BitOpensToo() throws Exception 
	{
		Method findAudioRecord = AppTagCore.class.getDeclaredMethod("findAudioRecord");
		findAudioRecord.setAccessible(true);
		// Invoked through reflection because findAudioRecord is private.
		AudioRecord recorder = (AudioRecord) findAudioRecord.invoke(AppTagCore.getInstance());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, recorder.getAudioFormat());
		// Releases the recorder so it does not stay open after the test.
		recorder.release();
	}
}
