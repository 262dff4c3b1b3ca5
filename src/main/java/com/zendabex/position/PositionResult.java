package com.zendabex.position;

import com.zendabex.models.Point;

/**
 * One position fix: the point, its probability radius in metres, its floor and its heading.
 */
public interface PositionResult {
	Point getPoint();

	double getProbability();

	int getFloor();

	double getHeadingDegrees();
}
