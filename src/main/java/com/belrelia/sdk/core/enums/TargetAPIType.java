/*
 * Names the backend API groups a request can target; HttpUtils.getHost pairs one with the current
 * environment to pick a host.
 */
package com.belrelia.sdk.core.enums;

public enum TargetAPIType
{
	TargetAPITypeIdentity ,
	TargetAPITypeWeb ,
	TargetAPITypeOAuth ,
	TargetAPITypeReporting,
	TargetAPITypeContext,
	TargetAPITypeNotification,
	TargetAPITypeOrderHistory,
	TargetAPITypeUser,
	TargetAPITypeVeritix,
	TargetAPITypeFlashSeats,
	TargetAPITypeRegion,
	TargetAPITypeTeleSign
}
