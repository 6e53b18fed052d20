package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{Connection, DriverManager, SQLException, Statement}
import scala.util.Using

/** A JDBC database, such as `jdbc:sqlite:/path/to/file.db`. Each call opens one connection and closes it after. */
class Database(url: String):
  def withConnection[T](f: Connection => T): T = Using.resource(DriverManager.getConnection(url))(f)

object DbHelpers extends LazyLogging:
  /** Each float as 4 bytes, little-endian. */
  def vectorToBytes(vector: Vector[Float]): Array[Byte] =
    val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    vector.foreach(buffer.putFloat)
    buffer.array()

  def bytesToVector(bs: Array[Byte]): Vector[Float] =
    val floats = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    Vector.fill(floats.remaining())(floats.get())

  /** The words of the text, each quoted, joined with OR; text without words gives an empty query. */
  def toFtsQuery(s: String): String =
    """[\p{L}\p{N}_]+""".r.findAllIn(s).map(word => s"\"$word\"").mkString(" OR ")

  def execSafely(statement: Statement, sql: String): Unit =
    try statement.execute(sql)
    catch case e: SQLException => logger.debug(s"Ignored failed statement ($sql): ${e.getMessage}")

  /** Indexes the values under the rowid of the content row with that id. */
  def syncFts(connection: Connection, contentTable: String, ftsTable: String, id: String, values: Seq[(String, String)]): Unit =
    val columns = values.map(_._1)
    val statement = connection.prepareStatement(
      s"INSERT INTO $ftsTable (rowid, ${columns.mkString(", ")}) SELECT rowid, ${columns.map(_ => "?").mkString(", ")} FROM $contentTable WHERE id = ?"
    )
    values.zipWithIndex.foreach { case ((_, value), i) => statement.setString(i + 1, value) }
    statement.setString(values.size + 1, id)
    statement.executeUpdate()
    statement.close()
