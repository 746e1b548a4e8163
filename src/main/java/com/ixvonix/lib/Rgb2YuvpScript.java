/*
 * Wraps the RenderScript script stored as the raw resource named rgb2yuvp, giving Java access to
 * its five exported globals and its root kernel. Each setter pushes its value to the script by
 * slot index through setVar and keeps a copy, which the matching getter returns. The getFieldID_*
 * methods and getKernelID_root build handles for use in script groups. forEach_root checks that
 * the input allocation holds 32-bit signed integers and then launches the kernel over it.
 */
package com.ixvonix.lib;

import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.Script;

public class Rgb2YuvpScript extends
		android.renderscript.ScriptC {
	/**
	 * Looked up as a raw resource in the application's own package; getIdentifier yields 0 when no
	 * such resource exists.
	 */
	private static final String __rs_resource_name = "rgb2yuvp";
	// Constructor
	public  Rgb2YuvpScript(
			android.renderscript.RenderScript rs) {
		this(
				rs,
				rs.getApplicationContext().getResources(),
				rs.getApplicationContext().getResources()
				.getIdentifier(
						__rs_resource_name,
						"raw",
						rs.getApplicationContext().getPackageName()));
	}

	public  Rgb2YuvpScript(
			android.renderscript.RenderScript rs,
			android.content.res.Resources resources,
			int id) {
		super(rs, resources, id);
		// Kept so that forEach_root can test input elements against I32 without building an
		// Element on every launch.
		__ALLOCATION = Element.ALLOCATION(rs);
		__I32 = Element.I32(rs);
	}

	private Element __ALLOCATION;
	private Element __I32;
	private FieldPacker __rs_fp_ALLOCATION;
	private FieldPacker __rs_fp_I32;
	/**
	 * Each slot index is shared by the setter and createFieldID for the same variable.
	 */
	private final static int mExportVarIdx_in = 0;
	private android.renderscript.Allocation mExportVar_in;
	/**
	 * The script receives the value before the cached copy changes; get_in reads only the cache,
	 * so it returns null until set_in has been called.
	 */
	public synchronized void set_in(
			android.renderscript.Allocation v) {
		setVar(mExportVarIdx_in, v);
		mExportVar_in = v;
	}

	public android.renderscript.Allocation get_in() {
		return mExportVar_in;
	}

	public android.renderscript.Script.FieldID getFieldID_in() {
		return createFieldID(mExportVarIdx_in, null);
	}

	private final static int mExportVarIdx_out = 1;
	private android.renderscript.Allocation mExportVar_out;
	public synchronized void set_out(
			android.renderscript.Allocation v) {
		setVar(mExportVarIdx_out, v);
		mExportVar_out = v;
	}

	public android.renderscript.Allocation get_out() {
		return mExportVar_out;
	}

	public android.renderscript.Script.FieldID getFieldID_out() {
		return createFieldID(mExportVarIdx_out, null);
	}

	private final static int mExportVarIdx_qualityFactor = 2;
	private int mExportVar_qualityFactor;
	/**
	 * get_qualityFactor returns 0 until this setter runs, since only the Java copy is read back.
	 */
	public synchronized void set_qualityFactor(int v) {
		setVar(mExportVarIdx_qualityFactor, v);
		mExportVar_qualityFactor = v;
	}

	public int get_qualityFactor() {
		return mExportVar_qualityFactor;
	}

	public Script.FieldID getFieldID_qualityFactor() {
		return createFieldID(mExportVarIdx_qualityFactor, null);
	}

	private final static int mExportVarIdx_pyramidLimit = 3;
	private int mExportVar_pyramidLimit;
	public synchronized void set_pyramidLimit(int v) {
		setVar(mExportVarIdx_pyramidLimit, v);
		mExportVar_pyramidLimit = v;
	}

	public int get_pyramidLimit() {
		return mExportVar_pyramidLimit;
	}

	public Script.FieldID getFieldID_pyramidLimit() {
		return createFieldID(mExportVarIdx_pyramidLimit, null);
	}

	private final static int mExportVarIdx_shiftMode = 4;
	private int mExportVar_shiftMode;
	public synchronized void set_shiftMode(int v) {
		setVar(mExportVarIdx_shiftMode, v);
		mExportVar_shiftMode = v;
	}

	public int get_shiftMode() {
		return mExportVar_shiftMode;
	}

	public Script.FieldID getFieldID_shiftMode() {
		return createFieldID(mExportVarIdx_shiftMode, null);
	}

	private final static int mExportForEachIdx_root = 0;
	public Script.KernelID getKernelID_root() {
		return createKernelID(mExportForEachIdx_root, 29, null, null);
	}

	public void forEach_root(android.renderscript.Allocation ain) {
		forEach_root(ain, null);
	}

	public void forEach_root(
			android.renderscript.Allocation ain,
			android.renderscript.Script.LaunchOptions sc) {
		// Only the element type is checked; the output slot is passed as null, so the kernel is
		// launched with input only.
		if (!ain.getType().getElement().isCompatible(__I32)) {
			throw new RSRuntimeException("Type mismatch with I32!");
		}
		forEach(mExportForEachIdx_root, ain, null, null, sc);
	}

}
