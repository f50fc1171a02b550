/*
 * A consumer manager whose run completes at once, with a layer that provides it.
 */
package io.alrelin.etl.kafka

import zio.{Scope, ULayer, ZIO, ZLayer}

object DisabledEtlConsumerManager extends EtlConsumerManager:
  override def run: ZIO[Scope, Nothing, Unit] = ZIO.unit

  def layer: ULayer[EtlConsumerManager] = ZLayer.succeed(DisabledEtlConsumerManager)
