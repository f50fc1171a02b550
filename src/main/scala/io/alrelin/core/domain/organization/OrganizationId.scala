package io.alrelin.core.domain.organization

opaque type OrganizationId = String

object OrganizationId:
  /**
   * This service works for a single organisation.
   */
  val defaultOrg: OrganizationId = "default"
