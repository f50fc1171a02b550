/*
 * Checks that only one instance leads at a time: the second becomes leader only after closing the
 * first one's scope releases its lock.
 */
package io.alrelin.metadata.indexer.core.service

import io.alrelin.etl.TestSupport
import org.junit.runner.RunWith
import zio._
import zio.test._

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class LeaderElectionServiceSpec extends ZIOSpecDefault {
  override def spec = test("a second instance is not leader while the first holds the lock, and is once it is released") {
    for {
      firstScope   <- Scope.make
      // A scope of its own lets the test release this instance alone, mid-test.
      first        <- LeaderElectionService.layer.build(firstScope).map(_.get)
      // Uses the test's Scope, so it lives until the test ends.
      second       <- LeaderElectionService.layer.build.map(_.get)
      firstLeads   <- first.isLeader()
      secondWaits  <- second.isLeader()
      _            <- firstScope.close(Exit.unit)
      secondLeads  <- second.isLeader()
    } yield assertTrue(firstLeads, !secondWaits, secondLeads)
  }.provideSome[Scope](TestSupport.configuration)
}
