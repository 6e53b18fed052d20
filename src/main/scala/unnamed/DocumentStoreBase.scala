/*
 * Mixin giving stores a pooled-connection helper and embedding and full-text conversions, all
 * delegated to DbHelpers; implementers supply the pool through getPool.
 */
package unnamed

import java.sql.Connection

trait DocumentStoreBase:
  protected def getPool: Database
  protected def withConnection[T](f: Connection => T): T = getPool.withConnection(f)

  protected def vectorToBytes(vector: Vector[Float]): Array[Byte] = DbHelpers.vectorToBytes(vector)
  protected def bytesToVector(bs: Array[Byte]): Vector[Float] = DbHelpers.bytesToVector(bs)

  protected def toFtsQuery(s: String): String = DbHelpers.toFtsQuery(s)
