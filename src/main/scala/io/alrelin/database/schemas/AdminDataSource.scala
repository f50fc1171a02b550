/*
 * Opens PostgreSQL transactors and applies a bundled SQL schema before handing them out, so code
 * using a transactor finds its tables already created. The layer does this for the admin database
 * named in the configuration.
 */
package io.alrelin.database.schemas

import cats.implicits._
import doobie.Transactor
import doobie.implicits._
import doobie.util.fragment.Fragment
import io.alrelin.config.input.MinimalConfiguration
import zio.interop.catz._
import zio.{RLayer, Task, ZIO, ZLayer}

import scala.io.Source

/**
 * The admin database, which holds the Kafka clusters.
 */
case class AdminDataSource(doobieTransactor: Transactor[Task])

object AdminDataSource {
  def layer: RLayer[MinimalConfiguration, AdminDataSource] =
    ZLayer(ZIO.serviceWithZIO[MinimalConfiguration](config => migrated(config.adminDatabase, "admin-schema.sql")).map(AdminDataSource(_)))

  /**
   * A transactor on the database, once the statements of the schema resource are applied.
   */
  def migrated(database: MinimalConfiguration.Database, schemaResource: String): Task[Transactor[Task]] =
    for {
      // fromDriverManager connects only when a transaction runs, so the first connection is made
      // by the schema statements below.
      transactor <- ZIO.succeed(
        Transactor.fromDriverManager[Task]("org.postgresql.Driver", database.url, database.user, database.password, None)
      )
      schema <- ZIO.attemptBlocking(Source.fromResource(schemaResource).mkString)
      // The resource is split at every semicolon, and blank pieces are dropped. Each remaining
      // piece runs as its own update, all inside one transaction. The resource must therefore use
      // semicolons only as statement terminators. Its statements must also be repeatable, because
      // they run at every start.
      _ <- schema.split(';').map(_.trim).filter(_.nonEmpty).toList
        .traverse_(statement => Fragment.const(statement).update.run)
        .transact(transactor)
    } yield transactor
}
