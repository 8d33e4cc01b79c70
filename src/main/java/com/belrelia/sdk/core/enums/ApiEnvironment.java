/*
 * Deployment environments; each name, joined with an API type, keys the host table in HttpUtils.
 */
package com.belrelia.sdk.core.enums;

public enum ApiEnvironment {
    DEVELOPMENT,
    QA,
    STAGING,
    PRODUCTION
}
