/*
 * Declares an empty class with no members, which Main provides through ZLayer.succeed.
 */
package io.alrelin.metadata.db.repository

final class MetadataRepository
