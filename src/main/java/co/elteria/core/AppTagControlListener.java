/*
 * Receives decoded events from AppTagControlConnection: trigger and button changes, player hits,
 * an assigned player id, and an error raised after recording was stopped.
 */
package co.elteria.core;

import java.util.EventListener;

public interface AppTagControlListener extends EventListener 
{
	void triggerStateChangedTo(boolean newState, boolean isIndoor);
	void reloadStateChangedTo(boolean newState);
	void redButtonStateChangedTo(boolean newState);
	void blueButtonStateChangedTo(boolean newState);
	void yellowButtonStateChangedTo(boolean newState);
	void greenButtonStateChangedTo(boolean newState);
	void hitByAction(int playerId);
	void setPlayerId(int playerId);
	void appTagControlError();
}
