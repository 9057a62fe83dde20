/*
 * Decodes button presses, hits and player ids from tones between 17917 and 20000 Hz that
 * AppTagCore detects, and reports them to an AppTagControlListener. start registers a
 * SignalUpdateListener on the shared core and asks it to record. Each frequency the core reports
 * for a span of audio is mapped to the nearest symbol and appended to currentWord. Each '#' makes
 * processReceivedWord cut out the frames between '*' and '#'. processLongWord collapses a frame's
 * repeated symbols into hex text that selects a trigger, button, player-id or hit action. Button
 * state lives in fields, and the listener hears only changes; stop queues the core to stop
 * recording.
 */
package co.elteria.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AppTagControlConnection 
{
	private static AppTagCore core = null;	
	private boolean triggerButtonPressed;
	private boolean reloadButtonPressed;
	private boolean greenButtonPressed;
	private boolean yellowButtonPressed;
	private boolean redButtonPressed;
	private boolean blueButtonPressed;
	private AppTagControlListener listener;
	
	
	private LoopingThread workingThread = null;
	private double minFrequency = 17917;
	private double maxFrequency = 20000;
	
	private String currentWord = "";
	
	/**
	 * Symbol table keyed by tone frequency in Hz. mapSignalToChar picks the key nearest a measured
	 * frequency, so measurements need not hit a key exactly.
	 */
	private HashMap<Double, Character> signalToChar = new HashMap<Double, Character>();
	
	public boolean isStarted() 
	{
		// Reflects the core's recording flag, which the recording thread sets only once it has
		// applied the start command, so this can read false for a short time after start returns.
		if (AppTagCore.getInstance().shouldRecord) 
		{			
			return true;			
		} else 
		{
			return false;
		}
	}	
	
	public AppTagControlConnection() 
	{			
		signalToChar.put(18079.0, '0');
		signalToChar.put(18182.0, '1');
		signalToChar.put(18286.0, '2');
		signalToChar.put(18391.0, '3');
		signalToChar.put(18497.0, '4');
		signalToChar.put(18605.0, '5');
		signalToChar.put(18713.0, '6');
		signalToChar.put(18824.0, '7');
		signalToChar.put(18935.0, '8');
		signalToChar.put(19048.0, '9');
		signalToChar.put(19125.0, 'A');
		signalToChar.put(19312.0, 'B');
		signalToChar.put(19406.0, 'C');
		signalToChar.put(19500.0, 'D');
		signalToChar.put(19593.0, 'E');
		signalToChar.put(19781.0, 'F');		
		signalToChar.put(17917.0, 'G');
		signalToChar.put(17978.0, 'H');		
		signalToChar.put(19875.0, '*');		
		signalToChar.put(19968.0, '#');	
	}	
	
	private char mapSignalToChar(double signal) 
	{		
		// A negative signal is how AppTagCore marks a span with no reliable peak, and it becomes
		// '_'. Otherwise the nearest key wins; lastDelta starts at 20000, so 'X' comes back only
		// for inputs at least 20000 Hz from every key. Example: 18100 is 21 from 18079 and 82 from
		// 18182, so it yields '0'.
		if (signal < 0) 
		{
			return '_';
		}			
		
		double lastDelta = 20000;
		char bestChar = 'X';
		
		for (double value : signalToChar.keySet()) 
		{	
			
			double delta = Math.abs(value - signal);
			if (delta < lastDelta) {
				lastDelta = delta;
				bestChar = signalToChar.get(value);				
			}
		}
		
		return bestChar;
	}
	
	// Collapses runs of repeated symbols between the last '*' and '#' into decoded characters
	private String processLongWord(String word) 
	{	
		String  result = "";
		int start = 0;		
		int endPos = word.length();
		int spacings = 0;
		char prevChar = '_';
		int counter = 1;
		
		// Only the last '*' and the last '#' count. With no '*' the scan starts at 0, and with no
		// '#' it runs to the end.
		for (int i=0; i<word.length(); i++) 
		{
			char ch = word.charAt(i);
			if (ch == '*') 
			{
				start = i + 1;				
			}
			
			if (ch == '#') 
			{
				endPos = i;				
			}
		}		
		
		if (start <= endPos) 
		{
			// A run ends when the symbol changes; '_' extends the current run and is counted in
			// spacings. A run of counter spans yields (counter + 1) / 4.5 copies, truncated.
			// Example: "AAAABBBB" gives 'A' from 4 spans (5 / 4.5 = 1) and 'B' from 3 spans plus 2
			// added on the last position (6 / 4.5 = 1), so "AB"; 8 equal spans in mid-frame give
			// two copies.
			for (int i=start; i<endPos; i++) 
			{
				char ch = word.charAt(i);
				boolean isSpacing = false;
				
				if (ch == '_') 
				{
					spacings++;
					ch = prevChar;
					isSpacing = true;				
				}
				
				// On the last position a continuing run gets two extra counts, and it is flushed
				// in the else branch below, because the next test excludes that index.
				if (i == endPos - 1) 
				{
					if (ch == prevChar) 
					{
						counter++;
						counter++;
					}					
				}
				
				if (ch == prevChar && (i != endPos - 1)) 
				{
					counter++;
				} else 
				{						
					if (prevChar != '_') 
					{						
						// A run that contained '_', or that had exactly 3 spans, is raised to 4 so
						// it still yields one copy (5 / 4.5 = 1); 3 alone would give 4 / 4.5 = 0.
						if ((spacings >= 1) && counter < 4) 
						{
							counter = 4;
						}
						
						if (counter == 3) 
						{
							counter = 4;
						}
						
						int count = (int)((counter + 1) / 4.5);	
						for (int k=0; k<count; k++) 
						{							
							result += prevChar;
						}
						
						// spacings is reset when a new symbol starts, so it counts only the gaps
						// inside the run being flushed.
						if (!isSpacing) 
						{						
							spacings = 0;
						}
						counter = 1;
					}
				}				
				
				// prevChar never becomes '_', so a gap always extends the symbol before it.
				if (ch != '_') 
				{
					prevChar = ch;	
				}
				
			}	
		}		
		return result;
	}
	
	private String processWord(String word) 
	{
		return processLongWord(word);
	}
	
	/**
	 * Frame text since the last '*', kept across calls so that a frame left unclosed when
	 * currentWord is flushed is continued on the next call.
	 */
	String frameWord = null;

	private void processReceivedWord() 
	{
		// Consumes currentWord one symbol at a time. Decoding stops at the first frame that is
		// empty, a trigger, a command 0 to 16, or not valid hex. Hit frames (17 and up) let the
		// scan go on to later frames.
		String word = currentWord;
		currentWord = "";
		boolean shouldStop = false;
		String activeWord = null;
		
		while (!TextUtils.isEmpty(word) && !shouldStop) 
		{
			
			char ch = word.charAt(0);
			
			if (ch == '*') 
			{
				frameWord = "";
				
			} else if (ch == '#') 
			{
				frameWord = frameWord + '#';
				
				// A frame with nothing between '*' and '#' ends the scan.
				if (frameWord.charAt(0) == '#') 
				{					
					shouldStop = true;
					break;
				}
				try 
				{
					activeWord = processWord(frameWord);	
				
				} catch (Exception e) {}
				frameWord = "";
				
				int value;
				
				try{
					// 'G' and 'H' are not hex digits, so they are tested before parsing; both
					// press the trigger, and 'G' sets isIndoor.
					if (activeWord.equals("G")) 
					{
						setTriggerPressed(true, true);
						shouldStop = true;
						break;
					}
					else if (activeWord.equals("H")) 
					{
						setTriggerPressed(true, false);
						shouldStop = true;
						break;
					}
					value = Integer.parseInt(activeWord, 16);
				} catch (NumberFormatException e) 
				{
					unpressAllButtons();
					shouldStop = true;
					break;
				}
				
				// More than four hex digits, such as "10000" = 65536, is rejected and releases all
				// buttons.
				if ((value < 0) || (value > 65535)) 
				{
					unpressAllButtons();
					shouldStop = true;
					break;
				}					

				if (value <= 16) 
				{	
					// A command that differs from the previous one first releases every button. A
					// repeat keeps its button held without new events, because each setter
					// notifies only on change.
					if (value != previousValue) 
					{
						unpressAllButtons();
					}
					
					switch (value) 
					{
						// Command 0 takes the player id from the text received before the latest
						// '*' (playerIdWord). Ids outside 17 to 65536 are ignored.
						case 0:
							String playerIdText = "";
							
							try{
								playerIdText = processWord(playerIdWord);
							} catch (java.lang.ArrayIndexOutOfBoundsException e){
							}
							
							int number;
							try {
								// Player-id text that is not hex, including empty text, returns
								// from the whole method and skips the previousValue update.
								number = Integer.parseInt(playerIdText, 16);
							} catch (NumberFormatException e) {
								shouldStop = true;
								return;
							}
							if (number >= 17 && number <= 65536)
								setPlayerId(number);
							
							break;
						case 11:
							setReloadPressed(true);
							break;
						case 12:
							setBluePressed(true);
							break;
						case 13:
							setRedPressed(true);							
							break;
						case 14:
							setYellowPressed(true);							
							break;
						case 15:
							setGreenPressed(true);							
							break;
						default:
							// Values 1 to 10 and 16 have no button and release all.
							unpressAllButtons();
							break;
					}
					
					previousValue = value;
					shouldStop = true;
					break;
					
				} else if (value >= 17)
				{
					// The scan continues after a hit, so one word can report several hits.
					setHitByPlayer(value);
				}					
					
			} else 
			{
				frameWord = frameWord + ch;
			}
			word = word.substring(1);						
			
		}
	} 
	
	
	public boolean isTriggerButtonPressed() 
	{
		return triggerButtonPressed;
	}
		
	public boolean isReloadButtonPressed() 
	{
		return reloadButtonPressed;
	}
	
	public boolean isGreenButtonPressed()
	{
		return greenButtonPressed;
	}
	
	public boolean isYellowButtonPressed() 
	{
		return yellowButtonPressed;
	}
	
	public boolean isRedButtonPressed()
	{
		return redButtonPressed;
	}
	
	public boolean isBlueButtonPressed()
	{
		return blueButtonPressed;
	}	
	
	
	
	public void setListener(AppTagControlListener listener) 
	{
		this.listener = listener;
	}
	
	private static boolean isSomeConnectionStarted = false;	
	
	/**
	 * Each setter notifies only on change, so releases are reported only for buttons that were
	 * held.
	 */
	private void unpressAllButtons() 
	{
		setTriggerPressed(false, false);
		setReloadPressed(false);
		setRedPressed(false);
		setBluePressed(false);
		setGreenPressed(false);
		setYellowPressed(false);
	}
	
	private void setHitByPlayer(int playerId)
	{
		if (listener != null)
			listener.hitByAction(playerId);
	}
	
	private void setPlayerId(int playerId) 
	{
		if (listener != null)
			listener.setPlayerId(playerId);
	}
	
	
	private void setTriggerPressed(boolean newState, boolean isIndoor) 
	{
		// The listener hears only flips of the pressed state. A 'G' frame followed by an 'H' frame
		// while the trigger is held sends no event.
		if (newState != triggerButtonPressed) 
		{
			triggerButtonPressed = newState;
			if (listener != null) 
			{
				listener.triggerStateChangedTo(newState, isIndoor);
			}
		}
	}	
	
	private void setGreenPressed(boolean newState)
	{
		if (newState!= greenButtonPressed) 
		{
			greenButtonPressed = newState;
			if (listener != null) 
			{
				listener.greenButtonStateChangedTo(newState);
			}
		}
		
	}
	
	private void setYellowPressed(boolean newState) 
	{
		if (newState != yellowButtonPressed) 
		{
			yellowButtonPressed = newState;
			if (listener != null) 
			{
				listener.yellowButtonStateChangedTo(newState);
			}
		}
	}

	private void setRedPressed(boolean newState) 
	{
		if (newState != redButtonPressed) 
		{
			redButtonPressed = newState;
			if (listener != null) 
			{
				listener.redButtonStateChangedTo(newState);
			}
		}
		
	}
	
	private void setBluePressed(boolean newState) 
	{
		if (newState != blueButtonPressed) 
		{
			blueButtonPressed = newState;		
			if (listener != null) 
			{
				listener.blueButtonStateChangedTo(newState);
			}
		}
	}
	
	private void setReloadPressed(boolean newState) 
	{
		if (newState != reloadButtonPressed) 
		{
			reloadButtonPressed = newState;
			if (listener != null) 
			{
				listener.reloadStateChangedTo(newState);
			}
		}
		
	}
	
	static int _delay = 0;
	
	public void start() throws ConnectionStartedException 
	{										
		Log.d("core", "synchronized");
		// Replaces any listener the singleton core held with these decoding callbacks, then asks
		// it to start recording. The lock is the class object, shared with stop.
		synchronized (this.getClass()) 
		{	
			Log.d("core", "getInstance");
			core = AppTagCore.getInstance();								
			Log.d("core", "setSignalUpdateListener");
			workingThread = new LoopingThread();	
			
			core.setSignalUpdateListener(new SignalUpdateListener() 
			{									
				@Override
				public void onVoidRecieved() 
				{
					errorCount = 0;
					
					// A buffer with no recognized span releases every button. The collected
					// symbols are passed on and currentWord is emptied, while an unclosed frame
					// stays in frameWord.
					if (!TextUtils.isEmpty(currentWord)) 
					{										
						unpressAllButtons();						
						processReceivedWord();							
					} else 
					{
						unpressAllButtons();
					}	
				}
	
				@Override
				public void onDataRecieved(double[] results) 
				{
					errorCount = 0;
					
					for (double signal : results) 
					{
						char ch = mapSignalToChar(signal);
						// Only the first '*' of a run captures playerIdWord, the symbols collected
						// before it. Later '*' spans would see only "*".
						if (ch == '*' && previousSignal != '*')
							playerIdWord = currentWord;
						
						if (ch == '*') 
						{
							unpressAllButtons();
							currentWord = "";
						}
						
						// Caps currentWord near 40 symbols: it keeps only what follows the last
						// '*', or is emptied when there is none, and all buttons are released.
						if (currentWord.length() > 40) 
						{
							unpressAllButtons();
							int catchStart = -1;
							for (int i=0; i<currentWord.length(); i++) 
							{
								char currentLetter = currentWord.charAt(i);
								if (currentLetter == '*') 
								{
									catchStart = i+1;
								}
							}
							
							if (catchStart > 0) {
								currentWord = currentWord.substring(catchStart);
							} else {								
								currentWord = "";	
							}														
						}
						
						currentWord += ch;					
						
						// Each '#' is decoded at once, so a command acts as soon as its frame
						// ends.
						if (ch == '#') 
						{
							processReceivedWord();
						} 
						
						previousSignal = ch;
					}
				}

				@Override
				public void onError() 
				{
					// onErrorThreadLaunched allows one recovery thread at a time. That thread
					// waits 200 ms, stops recording through stop, and only then notifies the
					// listener.
					if(!onErrorThreadLaunched) 
					{
						onErrorThreadLaunched = true;			
						errorCount++;
						
						Thread thr = new Thread(new Runnable() 
						{
							
							@Override
							public void run() 
							{
								try 
								{
									Thread.sleep(200);
								} catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
								stop();
								
								if (listener != null)
									listener.appTagControlError();
								onErrorThreadLaunched = false;
							}
						});
						
						thr.start();	
					}			
				}
			});		
			
			core.wakeup();				
		}
	}
	
	char previousSignal;
	/**
	 * Last command value from 0 to 16, starting at 0, compared so that a repeated command keeps
	 * its button held.
	 */
	int previousValue = 0;
	static int errorCount = 0;
	boolean onErrorThreadLaunched = false;
	/**
	 * Symbols received just before the latest frame's '*'; command 0 decodes them as the player
	 * id.
	 */
	String playerIdWord;
	
	// Stop communication
	public void stop() 
	{
		Log.w("core", "sync");
		synchronized (this.getClass())		
		{
			Log.w("core", "stop");
			isSomeConnectionStarted = false;					
			// Only queues a stop on the shared core; its recording thread keeps running and waits
			// for the next start. If start was never called, core is null, and the exception is
			// caught and printed.
			try 
			{
				core.close();
				
			} catch (Exception e) 
			{
				e.printStackTrace(); 
			}	
		}		
	}

}
