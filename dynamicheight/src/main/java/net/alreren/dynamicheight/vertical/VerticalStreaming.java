/*
 * Holds settings read once from system properties when the class loads, and the math that picks a
 * window's center section. Centers snap to multiples of CENTER_STEP_SECTIONS. The stabilized form
 * adds hysteresis so small moves keep the previous center.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.class_3532;
import net.minecraft.class_4076;

public final class VerticalStreaming {
	public static final int SECTION_RADIUS = readSectionRadius();
	/**
	 * This counts the radius on each side plus the center section, so 32 gives 65.
	 */
	public static final int WINDOW_SECTION_COUNT = SECTION_RADIUS * 2 + 1;
	public static final boolean WINDOWED_PACKETS = Boolean.parseBoolean(
		System.getProperty("dynamicheight.windowedPackets", "true"));
	public static final boolean WINDOWED_LIGHT_PATCH = Boolean.parseBoolean(
		System.getProperty("dynamicheight.windowedLightPatch", "false"));

	public static final int GENERATION_MIN_Y = -64;
	public static final int GENERATION_HEIGHT = 384;
	public static final int CENTER_STEP_SECTIONS = 8;

	private VerticalStreaming() {
	}

	private static int readSectionRadius() {
		// The default is 32, and values outside 4 to 127 are pulled into that range.
		int value = Integer.getInteger("dynamicheight.sectionRadius", 32);
		return class_3532.method_15340(value, 4, 127);
	}

	/**
	 * floorDiv rounds toward negative infinity, so 13 becomes 8 and -3 becomes -8, not 0.
	 */
	public static int snappedCenterSectionY(int centerSectionY) {
		// Snap to a lattice of CENTER_STEP_SECTIONS.
		return Math.floorDiv(centerSectionY, CENTER_STEP_SECTIONS) * CENTER_STEP_SECTIONS;
	}

	public static int snappedCenterSectionYClamped(int centerSectionY, int minSectionY, int maxSectionY) {
		int clamped = class_3532.method_15340(centerSectionY, minSectionY, maxSectionY);
		return snappedCenterSectionY(clamped);
	}

	/**
	 * Integer.MIN_VALUE as previous means there is no previous center, so the value only snaps.
	 * Otherwise the previous center is kept while the new one stays within half a step of it. With
	 * previous 8 and step 8, anything from 4 to 12 keeps 8, 16 moves to 16 and 3 moves to 0.
	 */
	public static int stabilizedCenterSectionYClamped(int centerSectionY, int previousCenterSectionY, int minSectionY, int maxSectionY) {
		int clamped = class_3532.method_15340(centerSectionY, minSectionY, maxSectionY);

		if (previousCenterSectionY == Integer.MIN_VALUE) {
			return snappedCenterSectionY(clamped);
		}

		int clampedPrevious = class_3532.method_15340(previousCenterSectionY, minSectionY, maxSectionY);
		int hysteresis = Math.max(1, CENTER_STEP_SECTIONS / 2);
		int lowerBound = class_3532.method_15340(clampedPrevious - hysteresis, minSectionY, maxSectionY);
		int upperBound = class_3532.method_15340(clampedPrevious + hysteresis, minSectionY, maxSectionY);

		if (clamped >= lowerBound && clamped <= upperBound) {
			return clampedPrevious;
		}

		return snappedCenterSectionY(clamped);
	}

	// Converts a block Y coordinate to the Y of the section containing it.
	public static int sectionYFromBlockY(double blockY) {
		return class_4076.method_18675(class_3532.method_15357(blockY));
	}
}
