/*
 * Callbacks from AppTagCore: per-span frequencies, an all-silent buffer, or a recording failure.
 */
package co.elteria.core;

import java.util.EventListener;

public interface SignalUpdateListener extends EventListener 
{
	public void onDataRecieved(double[] results);
	public void onVoidRecieved();
	public void onError();	
}
