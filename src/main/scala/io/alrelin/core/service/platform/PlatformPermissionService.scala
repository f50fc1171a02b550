/*
 * Declares an empty class with no members, which Main constructs and provides directly as a layer.
 */
package io.alrelin.core.service.platform

final class PlatformPermissionService
