/*
 * Decides at start whether the ETL database is used. When the configuration has an ETL database,
 * its schema resource is applied through AdminDataSource.migrated and the transactor is wrapped in
 * Present. Otherwise the layer yields Absent without touching any database.
 */
package io.alrelin.database.datasource

import doobie.Transactor
import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.database.schemas.AdminDataSource
import zio.{RLayer, Task, ZIO, ZLayer}

/**
 * The ETL database, where indexed topics are loaded; Absent when none is configured.
 */
sealed trait EtlDataSource

object EtlDataSource {
  case class Present(doobieTransactor: Transactor[Task]) extends EtlDataSource
  case object Absent extends EtlDataSource

  def layer: RLayer[MinimalConfiguration, EtlDataSource] = ZLayer {
    ZIO.serviceWithZIO[MinimalConfiguration](config =>
      ZIO
        .foreach(config.etlDatabase)(database => AdminDataSource.migrated(database, "etl-schema.sql"))
        .map(_.fold[EtlDataSource](Absent)(Present(_)))
    )
  }
}
