package io.alrelin.etl.sink

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.etl.Data
import io.alrelin.etl.TestSupport.{configuration, field, rows}
import io.alrelin.etl.repository.postgres.PostgresEtlStoreRepository
import io.circe.Json
import org.junit.runner.RunWith
import zio._
import zio.test._

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class FileBufferEtlSinkSpec extends ZIOSpecDefault {
  private val now = java.lang.System.currentTimeMillis()

  private def write(cluster: String, topic: String, datas: Data*) =
    ZIO.serviceWithZIO[FileBufferEtlSink](_.writeAll(ClusterSlug(cluster), TopicName.unsafe(topic), datas))

  private val flush = ZIO.serviceWithZIO[FileBufferEtlSink](_.flush())

  // The descriptors this JVM holds open on files whose path contains name
  private def openFiles(name: String) =
    ZIO.attemptBlocking(new java.io.File("/proc/self/fd").listFiles().toList.flatMap(fd => scala.util.Try(java.nio.file.Files.readSymbolicLink(fd.toPath).toString).toOption).count(_.contains(name)))

  private def values(table: String, columns: String*) =
    rows(table).map(_.map(row => columns.toList.map(field(row, _))))

  override def spec = suite("FileBufferEtlSink with PostgresEtlStoreRepository")(
    test("rotates the file buffer when a record brings a new column, and loads both files, closing them") {
      for {
        _    <- write("sink", "rotation", Data(0, now, 0).appendString("a", "x,\"y\""))
        _    <- write("sink", "rotation", Data(1, now, 0).appendString("a", "z").appendLong("b", 2).appendBoolean("c", true))
        _    <- flush
        open <- openFiles("sinkrotation")
        rows <- values("sink_rotation", "a", "b", "c")
      } yield assertTrue(
        rows == List(List(Json.fromString("x,\"y\""), Json.Null, Json.Null), List(Json.fromString("z"), Json.fromLong(2), Json.True)),
        open == 0
      )
    },
    test("drops a buffer whose load failed, and loads the topic's next records") {
      for {
        // PostgreSQL text cannot hold a NUL character, so this load fails
        failed <- write("sink", "failure", Data(0, now, 0).appendString("a", "x\u0000")) *> flush.exit
        _      <- write("sink", "failure", Data(1, now, 0).appendString("a", "y")) *> flush
        rows   <- values("sink_failure", "a")
      } yield assertTrue(failed.isFailure, rows == List(List(Json.fromString("y"))))
    },
    test("gives colliding tables and columns names of their own, shrinking long ones") {
      val longField = "l" * 70
      for {
        _      <- write("a_b", "c", Data(0, now, 0).appendString("x", "s"))
        _      <- flush
        _      <- write("a", "b_c", Data(0, now, 0).appendLong("x", 1))
        _      <- write("a", "b_c", Data(1, now, 0).appendString("x", "t").appendLong(longField, 3))
        _      <- flush
        first  <- values("a_b_c", "x")
        second <- values("a_b_c_2", "x", "x_2", "l" * 63)
      } yield assertTrue(
        first == List(List(Json.fromString("s"))),
        second == List(List(Json.fromLong(1), Json.Null, Json.Null), List(Json.Null, Json.fromString("t"), Json.fromLong(3)))
      )
    }
  ).provideLayerShared(
    (configuration >>> EtlDataSource.layer) >+>
      (ZLayer(ZIO.serviceWith[EtlDataSource](_.asInstanceOf[EtlDataSource.Present])) >>> PostgresEtlStoreRepository.layer >>> FileBufferEtlSink.live)
  ) @@ TestAspect.sequential
}
