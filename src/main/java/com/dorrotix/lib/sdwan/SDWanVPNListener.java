/*
 * Callbacks for per-path write and read errors, path up and down changes, rate and total traffic
 * stats, and errors tied to no path.
 */
package com.dorrotix.lib.sdwan;

import androidx.annotation.Keep;

public interface SDWanVPNListener
{
	@Keep
	public void sdwanLibWriteError (int pathId, int errno);

	@Keep
	public void sdwanLibReadError (int pathId, int errno);

	@Keep
	public void sdwanLibPathUp (int pathId);

	@Keep
	public void sdwanLibPathDown (int pathId);

	@Keep
	public void sdwanLibUpdateStats (int pathId, boolean up, long rxRate, long txRate, long rxTot, long txTot);

	@Keep
	public void sdwanLibGenericError (int errno);
}
