package io.alrelin.metadata.indexer.core.service

import doobie.Transactor
import doobie.implicits._
import io.alrelin.config.input.MinimalConfiguration
import zio.interop.catz._
import zio.{RLayer, Task, ZIO, ZLayer}

import java.sql.DriverManager

/**
 * The leader holds a session-level advisory lock on its own admin-database connection; the lock
 * goes with that connection, and another instance takes it at its next try.
 */
class LeaderElectionService(connection: Transactor[Task]) {
  def isLeader(): Task[Boolean] =
    sql"SELECT pg_try_advisory_lock(${LeaderElectionService.LockId})".query[Boolean].unique.transact(connection)
}

object LeaderElectionService {
  private val LockId = 7310145271L

  def layer: RLayer[MinimalConfiguration, LeaderElectionService] = ZLayer.scoped {
    for {
      database <- ZIO.serviceWith[MinimalConfiguration](_.adminDatabase)
      connection <- ZIO.acquireRelease(
        ZIO.attemptBlocking(DriverManager.getConnection(database.url, database.user, database.password))
      )(connection => ZIO.attemptBlocking(connection.close()).ignore)
    } yield new LeaderElectionService(Transactor.fromConnection[Task](connection, None))
  }
}
