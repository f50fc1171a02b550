/*
 * Declares a SqlSinkRepository trait without members and two objects implementing it. Each object
 * has its own layer, so the wiring can choose one.
 */
package io.alrelin.sql.repository

import zio.{ULayer, ZLayer}

trait SqlSinkRepository

object PostgresSqlSinkRepository extends SqlSinkRepository {
  def layer: ULayer[SqlSinkRepository] = ZLayer.succeed(PostgresSqlSinkRepository)
}

object DisabledSqlSinkRepository extends SqlSinkRepository {
  def layer: ULayer[SqlSinkRepository] = ZLayer.succeed(DisabledSqlSinkRepository)
}
