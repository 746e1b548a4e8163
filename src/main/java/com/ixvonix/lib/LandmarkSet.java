package com.ixvonix.lib;

/**
 * BaseFilterProgram maps LANDMARKS_75 and LANDMARKS_74 to their counts and treats any other value
 * as 68 points.
 */
public enum LandmarkSet {

	/**
	 * The landmark set uses the 68 face feature points
	 */
	LANDMARKS_68,
	/**
	 * The 74 landmark set meshes.
	 */
	LANDMARKS_74,

	/**
	 * The 75 landmark set meshes, which adds 7 points.
	 */
	LANDMARKS_75,

}
