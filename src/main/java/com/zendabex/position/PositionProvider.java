package com.zendabex.position;

/**
 * A source of position fixes. Fixes and state changes go to the registered listeners.
 */
public interface PositionProvider {
	void startPositioning(String arg);

	void stopPositioning(String arg);

	boolean isRunning();

	void addOnPositionUpdateListener(OnPositionUpdateListener listener);

	void removeOnPositionUpdateListener(OnPositionUpdateListener listener);
}
