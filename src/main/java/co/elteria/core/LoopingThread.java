package co.elteria.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own Looper, started when it is made. Work posted to getHandler() runs on it.
 */
public class LoopingThread extends HandlerThread 
{
	private final Handler handler;
	
	public LoopingThread() 
	{
		super("LoopingThread");
		start();
		handler = new Handler(getLooper());
	}
	
	public Handler getHandler() 
	{
		return handler;
	}
}
