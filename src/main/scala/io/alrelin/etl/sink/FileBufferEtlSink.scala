package io.alrelin.etl.sink

import cats.implicits._
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.etl.repository.EtlStoreRepository
import io.alrelin.etl.sink.SqlFileBuffer.NewColumnDetectedException
import io.alrelin.etl.{ColumnType, Data, Field}
import org.apache.commons.lang3.StringEscapeUtils
import zio.interop.catz._
import zio.{Ref, Task, UIO, ZIO, ZLayer}

import java.io.File

/**
 * This sink will buffer all data in temporary CSV files on local disk,
 * one file per buffer.
 */
class FileBufferEtlSink(storeService: EtlStoreRepository, buffers: Buffers) extends EtlSink {

  override def writeAll(cluster: ClusterSlug, topicName: TopicName, datas: Seq[Data]): Task[Unit] = {
    buffers.acquireFileBuffer(cluster, topicName) { maybeBuffer =>
      for {
        buffer <- maybeBuffer match {
          // The first write for a topic creates a buffer whose columns are exactly the fields of
          // this batch.
          case None         => createFileBuffer(cluster, topicName, datas, None)
          case Some(buffer) => ZIO.succeed(buffer)
        }
        _         <- ZIO.logDebug(s"Write data[${datas.size}] to buffer ${buffer.file.toPath}.")
        newBuffer <- writeData(cluster, topicName, buffer, datas)
      } yield ((), Some(newBuffer))
    }
  }

  override def flush(): Task[Unit] =
    for {
      _ <- ZIO.logDebug("Flush SQL file buffers to SQL storage...")
      (duration, _) <- buffers
        .foreachFileBuffer(buffer => writeFileToStore(buffer).map(_ => ((), Option.empty)))
        .timed
      _ <- ZIO.logDebug(s"Flush SQL file buffers done in $duration.")
    } yield ()

  override def dropOldTopics(configuration: List[IndexedTopic]): Task[Unit] =
    storeService.dropOldTopics(configuration)

  override def purgeTopics(configuration: List[IndexedTopic]): Task[Unit] =
    storeService.purgeTopics(configuration)

  /**
   * Check that all fields of the data can be written in the given SQL file buffer
   * - Yes => append data to the SQL file buffer
   * - No => Create a new buffer containing all fields from the current buffer and missing fields
   * flush the current buffer
   * append data to new buffer
   */
  private def writeData(
      cluster: ClusterSlug,
      topicName: TopicName,
      fileBuffer: SqlFileBuffer,
      datas: Seq[Data]
  ) = {
    fileBuffer
      .append(datas)
      .flatMap(
        noNewColumnDetected =>
          (for {
            // The old buffer's file is loaded into the store, closed and deleted before the
            // replacement is created. The replacement keeps every previous field, so its columns
            // are a superset of the old ones.
            _ <- writeFileToStore(fileBuffer)
            newFileBuffer <- createFileBuffer(
              cluster,
              topicName,
              datas,
              Some(fileBuffer.fields)
            )
            // This replays the full batch, so nothing from the failed append is lost or
            // duplicated.
            _ <- newFileBuffer.append(datas)
          } yield (newFileBuffer))
            .unless(noNewColumnDetected)
            .someOrElse(fileBuffer)
        // As there is no new column detected the buffer is still relevant
      )
  }

  private def writeFileToStore(fileBuffer: SqlFileBuffer): Task[Unit] = {
    fileBuffer.flushAndGetCsvFile()
      .flatMap(csvFile =>
        for {
          _ <- ZIO.logDebug(s"Write SQL file buffer ${fileBuffer.file.toPath} to SQL storage...")
          (duration, _) <- storeService
            .writeCsvToStore(csvFile.cluster, csvFile.topicName, csvFile.headers, csvFile.file)
            .timed
          _ <- ZIO.logDebug(s"SQL file buffer ${fileBuffer.file.toPath} wrote to SQL storage in $duration...")
        } yield ()
      )
      .onExit(_ => ZIO.attemptBlocking(fileBuffer.file.delete()).ignoreLogged)
  }

  /**
   * Create a new file buffer  containing the given fields and the previousFields.
   */
  private def createFileBuffer(
      cluster: ClusterSlug,
      topicName: TopicName,
      datas: Seq[Data],
      previousFields: Option[Set[Field]]
  ): ZIO[Any, Nothing, SqlFileBuffer] = {
    SqlFileBuffer
      .make(
        cluster,
        topicName,
        previousFields.getOrElse(Set.empty) ++ extractFields(datas)
      )
      .flatMap(buffer =>
        for {
          _ <- ZIO.logDebug(
            s"SQL file buffer ${buffer.file.toPath} created with headers ${buffer.fields.mkString("[", ", ", "]")}."
          )
        } yield buffer
      )
  }

  private def extractFields(datas: Seq[Data]): Set[Field] = {
    datas
      .foldLeft(List.empty[Field])((acc, data) => {
        val stringMapping = data.fields.stringFields.map { case (field, _) => Field(field, ColumnType.STRING) }
        val longMapping   = data.fields.longFields.map { case (field, _) => Field(field, ColumnType.LONG) }
        val doubleMapping = data.fields.doubleFields.map { case (field, _) => Field(field, ColumnType.DOUBLE) }
        val booleanMapping = data.fields.booleanFields.map { case (field, _) => Field(field, ColumnType.BOOLEAN) }
        // The Set removes fields that repeat across records. The same name with two types still
        // yields two fields.
        acc ++ stringMapping ++ longMapping ++ doubleMapping ++ booleanMapping
      })
      .toSet
  }
}

object FileBufferEtlSink {
  def live: ZLayer[EtlStoreRepository, Nothing, FileBufferEtlSink] = {
    ZLayer.apply {
      for {
        storeRepository <- ZIO.service[EtlStoreRepository]
        buffers         <- Buffers.make
      } yield new FileBufferEtlSink(storeRepository, buffers)
    }
  }
}

private[sink] case class TopicKey(cluster: ClusterSlug, topicName: TopicName)

/**
 * Contains data ready to be inserted in a table
 *
 * @param headers always in the same order as the file content
 */
private[sink] case class ImportCsvFile(
    cluster: ClusterSlug,
    topicName: TopicName,
    headers: List[Field],
    file: File
)

/**
 *
 * @param file the CSV file
 * @param buf  the buffered writer to the CSV file
 */
private[sink] class SqlFileBuffer(
    val cluster: ClusterSlug,
    val topicName: TopicName,
    val fields: Set[Field],
    val file: File,
    buf: java.io.BufferedWriter
) {

  private val TimestampHeader = Field("__timestamp", ColumnType.TIMESTAMP, false, true)
  private val OffsetHeader    = Field("__offset", ColumnType.LONG, false, true)

  private val PartitionHeader = Field("__partition", ColumnType.INT, false, true)

  // metadata fields are prepended to the header
  val headers: List[Field] = TimestampHeader :: OffsetHeader :: PartitionHeader :: fields.toList.sortBy(_.field)
  val positionByFields = headers.zipWithIndex.map { case (Field(name, columnType, _, _), v) =>
    (name, columnType) -> v
  }.toMap

  val line: Array[String] = new Array[String](headers.size)

  val lineBuilder = new StringBuilder()

  /**
   * Append data to the file buffer.
   *
   * It returns false if the given data cannot be written in the current file.
   * New fields and value of existing fields can be added only:
   * - The current file has a CSV header containing all the fields of the data
   */
  def append(datas: Seq[Data]): Task[Boolean] = {

    ZIO
      .attemptBlocking {
        lineBuilder.clear()
        datas.foreach(data => {
          // Every slot is reset to an empty string, so a field a record lacks writes an empty CSV
          // cell rather than the previous record's value.
          cleanLine()
          // The timestamp is quoted ISO text in UTC. For example, timestamp 0 becomes
          // "1970-01-01T00:00Z".
          setValue(TimestampHeader.field, "\"" + java.time
            .ZonedDateTime
            .ofInstant(
              java.time.Instant.ofEpochMilli(data.timestamp),
              java.time.ZoneOffset.UTC
            ) + "\"", ColumnType.TIMESTAMP)
          setValue(OffsetHeader.field, data.offset.toString, ColumnType.LONG)
          setValue(PartitionHeader.field, data.partition.toString, ColumnType.INT)
          data.fields.stringFields.foreach { case (field, value) =>
            // escapeCsv quotes a value that contains a comma, quote or line break, so it stays in
            // one cell.
            setValue(field, StringEscapeUtils.escapeCsv(value), ColumnType.STRING)
          }
          data.fields.longFields.foreach { case (field, value) =>
            setValue(field, value.toString, ColumnType.LONG)
          }
          data.fields.doubleFields.foreach { case (field, value) =>
            setValue(field, value.toString, ColumnType.DOUBLE)
          }
          data.fields.booleanFields.foreach { case (field, value) =>
            setValue(field, value.toString, ColumnType.BOOLEAN)
          }

          // Unrolled lineBuilder.append(line.mkString(",")).append("\n")
          // Since we have a single thread per topic, we can reuse the same buffer
          if (line.size > 0) {
            lineBuilder.append(line(0))
            var i = 1
            while (i < line.size) {
              lineBuilder.append(",").append(line(i))
              i += 1
            }
            lineBuilder.append("\n")
          }
        })
        // Each record line is built first and written with one call at the end. A
        // NewColumnDetectedException thrown partway through the batch therefore leaves the file
        // untouched, so the whole batch can be appended again to a new buffer.
        buf.write(lineBuilder.toString())
        true
      }
      .catchSome { case NewColumnDetectedException(_, _) =>
        ZIO.succeed(false)
      }
  }

  private def setValue(field: String, value: String, columnType: ColumnType): Unit =
    // Columns are keyed by name and type together. A known name arriving with a different type
    // counts as a new column, and the buffer is rotated.
    positionByFields.get(field -> columnType) match {
      case None => throw NewColumnDetectedException(field, columnType)
      case Some(pos) =>
        line(pos) = value
    }

  private def cleanLine(): Unit = {
    var i = 0
    while (i < line.size) {
      line(i) = ""
      i += 1
    }
  }

  def flushAndGetCsvFile(): Task[ImportCsvFile] =
    ZIO.attemptBlocking {
      buf.flush()
      buf.close()
      ImportCsvFile(cluster, topicName, headers, file)
    }
}

object SqlFileBuffer {

  def make(cluster: ClusterSlug, topicName: TopicName, fields: Set[Field]): UIO[SqlFileBuffer] =
    ZIO
      .attemptBlocking {
        val file = File.createTempFile(s"$cluster$topicName", "")
        // This is a fallback in case writeFileToStore never runs for this file.
        file.deleteOnExit()
        val buf = new java.io.BufferedWriter(new java.io.FileWriter(file))

        new SqlFileBuffer(cluster, topicName, fields, file, buf)
      }
      .orDie

  private[sink] case class NewColumnDetectedException(field: String, columnType: ColumnType) extends Exception
}

private[sink] class Buffers(ref: Ref.Synchronized[Map[TopicKey, Ref.Synchronized[Option[SqlFileBuffer]]]]) {

  /**
    * For each file buffer known
    */
  def foreachFileBuffer[R, E, A](
      task: (SqlFileBuffer) => ZIO[R, E, (A, Option[SqlFileBuffer])]
  ): ZIO[R, E, List[A]] =
    ref
      .modifyZIO(buffers =>
        for {
          // The outer lock is held for the whole flush, so no write can look up or create a buffer
          // until every topic has been loaded. Each inner ref is also locked, so any write already
          // in progress on a topic finishes first.
          a <- buffers.values.toList
            .traverse(bufferRef => {
              modifyBuffer(bufferRef) {
                case Some(buffer) =>
                  task(buffer).map { case (result, newBuffer) => (Some(result), newBuffer) }
                case None => ZIO.succeed((Option.empty[A], Option.empty[SqlFileBuffer]))
              }
            })
            .map(x => x.flatten)
          // The refs are kept, now empty, so a write that already holds one reaches the next flush.
        } yield (a, buffers)
      )

  def acquireFileBuffer[R, E, A](cluster: ClusterSlug, topicName: TopicName)(
      task: (Option[SqlFileBuffer]) => ZIO[R, E, (A, Option[SqlFileBuffer])]
  ): ZIO[R, E, (A)] = {
    for {
      bufferRef <- withFileBuffer[E](cluster, topicName)
      // The inner ref serialises all writes to one topic. This is what makes reusing line and
      // lineBuilder without other locking hold.
      result    <- modifyBuffer(bufferRef)(task)
    } yield (result)
  }

  /**
   * A task that fails or is interrupted may have closed and deleted the buffer, so the ref is
   * emptied rather than left holding it.
   */
  private def modifyBuffer[R, E, A](bufferRef: Ref.Synchronized[Option[SqlFileBuffer]])(
      task: (Option[SqlFileBuffer]) => ZIO[R, E, (A, Option[SqlFileBuffer])]
  ): ZIO[R, E, A] =
    bufferRef
      .modifyZIO(buffer =>
        ZIO.uninterruptibleMask(restore => restore(task(buffer)).exit).map(exit => (exit.map(_._1), exit.foldExit(_ => None, _._2)))
      )
      .flatten

  private def withFileBuffer[E](
      cluster: ClusterSlug,
      topicName: TopicName
  ): ZIO[Any, E, Ref.Synchronized[Option[SqlFileBuffer]]] = {
    // The outer lock is held only to find the topic's ref or insert an empty one. It is not held
    // while the data is written.
    ref.modifyZIO(buffers => {
      val key = TopicKey(cluster, topicName)
      buffers.get(key) match {
        case None =>
          for {
            bufferRef <- Ref.Synchronized.make(Option.empty[SqlFileBuffer])
          } yield (bufferRef, buffers + (key -> bufferRef))
        case Some(bufferRef) => ZIO.succeed(bufferRef, buffers)
      }
    })
  }
}

private[sink] object Buffers {
  def make: UIO[Buffers] = {
    for {
      ref <- Ref.Synchronized.make(Map.empty[TopicKey, Ref.Synchronized[Option[SqlFileBuffer]]])
    } yield (new Buffers(ref))
  }
}
