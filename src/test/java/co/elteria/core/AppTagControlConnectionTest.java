/*
 * Drives AppTagControlConnection through its listener. tones() turns symbol strings into one
 * continuous sine wave, and play() places that wave at the end of a 32768-sample read and hands it
 * to the Microphone source before start(). A Proxy listener records each callback as a string in
 * events, and each test polls with await() until an expected event appears, then compares the
 * recorded order. JUnit makes a new instance per test, so events is empty at the start of each
 * one; the listener is set before every test and stop() runs after it, so every test begins with a
 * stopped connection.
 */
package co.elteria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Microphone;

/**
 * Frames played through the microphone stand-in, as the gun sends them, and what the game's
 * listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTagControlConnectionTest 
{
	/**
	 * Paired by index with FREQUENCIES: symbol c plays FREQUENCIES[SYMBOLS.indexOf(c)], e.g. '*'
	 * at index 18 plays 19875 Hz; a character not in SYMBOLS gives index -1 and throws.
	 */
	private static final String SYMBOLS = "0123456789ABCDEFGH*#";
	private static final double[] FREQUENCIES = { 18079, 18182, 18286, 18391, 18497, 18605, 18713, 18824, 18935, 19048,
			19125, 19312, 19406, 19500, 19593, 19781, 17917, 17978, 19875, 19968 };
	
	/**
	 * Synchronized because the proxy adds to it from whatever thread calls the listener while the
	 * test thread reads it with contains and subList.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final AppTagControlConnection connection = new AppTagControlConnection();
	
	/**
	 * Each symbol as samplesEach samples of its tone at 0.8 of full scale, in one continuous wave.
	 */
	static short[] tones(String symbols, int samplesEach) 
	{
		short[] samples = new short[symbols.length() * samplesEach];
		double phase = 0;
		for (int i = 0; i < samples.length; i++) 
		{
			// Phase is accumulated rather than computed from i, so the wave stays continuous where
			// one symbol's frequency gives way to the next; i / samplesEach picks the symbol, e.g.
			// with 2300 samples each, sample 2300 is the first of the second symbol.
			phase += 2 * Math.PI * FREQUENCIES[SYMBOLS.indexOf(symbols.charAt(i / samplesEach))] / 44100;
			// 0.8 of 32767 peaks near 26213, so the cast to short never wraps.
			samples[i] = (short) (0.8 * 32767 * Math.sin(phase));
		}
		return samples;
	}
	
	static void await(BooleanSupplier condition) throws InterruptedException 
	{
		// Up to 100 polls 50 ms apart, about 5 s; the final assert turns a condition that never
		// comes true into a failure instead of a hang.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) 
		{
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	/**
	 * A listener that adds each event to events, as its name and arguments.
	 */
	static AppTagControlListener listener(List<String> events) 
	{
		return (AppTagControlListener) Proxy.newProxyInstance(AppTagControlListener.class.getClassLoader(),
				new Class<?>[] { AppTagControlListener.class }, (proxy, method, args) -> 
				{
					// A call with arguments is recorded as e.g. "triggerStateChangedTo[true,
					// true]"; one without, where args is null, as its bare name, e.g.
					// "appTagControlError".
					events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				});
	}
	
	@Before
	public void listen() 
	{
		connection.setListener(listener(events));
	}
	
	@After
	public void stop() throws InterruptedException 
	{
		connection.stop();
		// Waits for the stop to take effect so the next test's start() finds the connection
		// stopped.
		await(() -> !connection.isStarted());
	}
	
	/**
	 * Plays the frames at the end of one read: a read that goes on past 40 silent spans after a
	 * frame releases its button at once.
	 */
	private void play(String frames) throws Exception 
	{
		short[] frame = tones(frames, 2300);
		short[] samples = new short[32768];
		// "*G#" is 3 × 2300 = 6900 samples, copied to start at 32768 − 6900 = 25868, so the frame
		// ends exactly with the read.
		System.arraycopy(frame, 0, samples, samples.length - frame.length, frame.length);
		// The source is set before start() so the first read already sees these samples.
		new Microphone(samples).play();
		connection.start();
	}
	
	private void awaitEvent(String event) throws InterruptedException 
	{
		await(() -> events.contains(event));
	}
	
	@Test
	public void startRecordsAndStopEnds() throws Exception 
	{
		// An empty source gives only zero-filled reads, so this checks start and stop alone, with
		// no frames.
		new Microphone(new short[0]).play();
		connection.start();
		await(connection::isStarted);
		connection.stop();
		await(() -> !connection.isStarted());
	}
	
	@Test
	public void triggerFramesPressAndSilenceReleases() throws Exception 
	{
		play("*G#");
		// 'G' is expected to press the trigger with a second flag true, and 'H' to press it with
		// that flag false.
		awaitEvent("triggerStateChangedTo[true, true]");
		assertTrue(connection.isTriggerButtonPressed());
		awaitEvent("triggerStateChangedTo[false, false]");
		play("*H#");
		awaitEvent("triggerStateChangedTo[true, false]");
	}
	
	@Test
	public void buttonFramesPressAndSilenceReleases() throws Exception 
	{
		String[] names = { "reloadStateChangedTo", "blueButtonStateChangedTo", "redButtonStateChangedTo",
				"yellowButtonStateChangedTo", "greenButtonStateChangedTo" };
		BooleanSupplier[] pressed = { connection::isReloadButtonPressed, connection::isBlueButtonPressed,
				connection::isRedButtonPressed, connection::isYellowButtonPressed, connection::isGreenButtonPressed };
		for (int b = 0; b < names.length; b++) 
		{
			// 'B' to 'F' map in order to reload, blue, red, yellow and green.
			play("*" + "BCDEF".charAt(b) + "#");
			awaitEvent(names[b] + "[true]");
			assertTrue(names[b], pressed[b].getAsBoolean());
			awaitEvent(names[b] + "[false]");
			assertFalse(names[b], pressed[b].getAsBoolean());
		}
	}
	
	@Test
	public void differentCommandReleasesTheButton() throws Exception 
	{
		play("*B#*C#");
		awaitEvent("blueButtonStateChangedTo[true]");
		// With no silence between the frames, 'C' must release reload before blue is pressed.
		assertEquals(Arrays.asList("reloadStateChangedTo[true]", "reloadStateChangedTo[false]",
				"blueButtonStateChangedTo[true]"), events.subList(0, 3));
	}
	
	@Test
	public void hitFramesGiveTheirValue() throws Exception 
	{
		play("*1234#");
		// The four hex symbols give 0x1234 = 4660.
		awaitEvent("hitByAction[4660]");
	}
	
	@Test
	public void repeatedSymbolsAndTheLargestHitDecode() throws Exception 
	{
		play("*11#*FFFF#");
		awaitEvent("hitByAction[65535]");
		// "11" gives 0x11 = 17 and "FFFF" gives 0xFFFF = 65535, and no other event may appear.
		assertEquals(Arrays.asList("hitByAction[17]", "hitByAction[65535]"), events);
	}
	
	@Test
	public void playerIdFrameSetsIdsFrom17() throws Exception 
	{
		play("*10*0#*12*0#");
		awaitEvent("setPlayerId[18]");
		// Only one event is allowed: "*10*0#" must give none, and "*12*0#" gives 0x12 = 18.
		assertEquals(Arrays.asList("setPlayerId[18]"), events);
	}
	
	@Test
	public void failingMicrophoneReportsErrorAndStops() throws Exception 
	{
		new Microphone(new short[0]) 
		{
			private boolean failed;
			
			@Override
			public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) 
			{
				if (failed) 
				{
					// After the one failure, later reads fall back to the empty source's silence.
					return super.readInShortArray(audioData, offsetInShorts, sizeInShorts, isBlocking);
				}
				failed = true;
				// The first read reports an error code instead of a sample count.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		}.play();
		connection.start();
		awaitEvent("appTagControlError");
		await(() -> !connection.isStarted());
		// Exactly one error event, with no button events, before the connection stops.
		assertEquals(Arrays.asList("appTagControlError"), events);
	}
}
