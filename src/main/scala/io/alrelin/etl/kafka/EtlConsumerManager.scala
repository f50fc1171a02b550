/*
 * Consumer manager contract whose run effect needs a Scope and cannot fail.
 */
package io.alrelin.etl.kafka

import zio.{Scope, ZIO}

trait EtlConsumerManager:
  def run: ZIO[Scope, Nothing, Unit]
