/*
 * Lets the engine load and update saved game bytes and check the connection.
 */
package com.engine;

/**
 * Cloud storage for the game state.
 */
public interface GameSaver
{
	void load();

	void update(byte[] data, byte[] header);

	boolean isConnected();
}
