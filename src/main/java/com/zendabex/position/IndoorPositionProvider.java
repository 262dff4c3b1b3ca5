package com.zendabex.position;

import com.zendabex.models.Floor;

/**
 * A provider that positions within a building and is told the floor shown on the map.
 */
public interface IndoorPositionProvider extends PositionProvider {
	void setFloor(Floor floor);
}
