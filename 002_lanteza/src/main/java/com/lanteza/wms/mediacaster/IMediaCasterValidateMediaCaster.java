/*
 * Hook for checking an application instance's media casters. A start call and a stop call bracket
 * one boolean check per caster, and a separate boolean call accompanies a caster reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public void onValidateMediaCastersStop(IApplicationInstance appInstance);

	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
