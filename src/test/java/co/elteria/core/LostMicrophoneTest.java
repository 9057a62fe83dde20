package co.elteria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A phone that loses its microphone, as when its permission is taken back. Surefire runs each
 * test class in a fresh JVM, so the core that this leaves without a recorder serves no other test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LostMicrophoneTest.LostMicrophonePhone.class)
public class LostMicrophoneTest 
{
	/**
	 * Reads give nothing, and no recorder initialises after the first.
	 */
	@Implements(AudioRecord.class)
	public static class LostMicrophonePhone 
	{
		private static int recorders = 0;
		
		@Implementation
		protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) 
		{
			return 4096;
		}
		
		@Implementation
		protected int getState() 
		{
			return recorders++ == 0 ? AudioRecord.STATE_INITIALIZED : AudioRecord.STATE_UNINITIALIZED;
		}
	}
	
	@Test
	public void eachStartReportsErrorAndNoneStarts() throws Exception 
	{
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		AppTagControlConnection connection = new AppTagControlConnection();
		connection.setListener(AppTagControlConnectionTest.listener(events));
		connection.start();
		AppTagControlConnectionTest.await(() -> events.size() == 1);
		connection.start();
		AppTagControlConnectionTest.await(() -> events.size() == 2);
		assertEquals(Arrays.asList("appTagControlError", "appTagControlError"), events);
		assertFalse(connection.isStarted());
	}
}
