/*
 * Persists entity documents in SQL tables, keeps a parallel FTS5 index over their title, summary
 * and instrument, and reads them back by id, entity, entity name or ranked text search.
 * ensureSchema must run before the other methods, since they assume both tables, the added column
 * and the FTS table exist. Each public method borrows its own connection through withConnection.
 * Rows become EntityDocument values through mapDocument, while list queries return the lighter
 * EntityDocumentHint instead.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.sql.ResultSet
import java.time.Instant
import scala.collection.mutable.ListBuffer
import scala.util.Try

class SqlEntityDocumentStore(pool: Database) extends LazyLogging, DocumentStoreBase {

  protected def getPool: Database = pool

  /**
   * Every statement is idempotent, so calling this on each start is harmless; the order matters
   * because indexes and the FTS content table refer to entity_documents.
   */
  def ensureSchema(): Unit = withConnection: connection =>
    val statement = connection.createStatement()
    statement.execute("CREATE TABLE IF NOT EXISTS knowledge_entities (id TEXT PRIMARY KEY, name TEXT NOT NULL)")
    statement.execute("""
        CREATE TABLE IF NOT EXISTS entity_documents (
          id TEXT PRIMARY KEY,
          entity_id TEXT NOT NULL,
          title TEXT NOT NULL,
          summary TEXT NOT NULL,
          content TEXT,
          size_bytes INTEGER NOT NULL,
          content_type TEXT NOT NULL,
          instrument TEXT NOT NULL,
          source_activity_id TEXT NOT NULL,
          source_action_index INTEGER NOT NULL,
          embedding BLOB,
          embedding_model TEXT,
          created_at TEXT NOT NULL,
          FOREIGN KEY (entity_id) REFERENCES knowledge_entities(id) ON DELETE CASCADE
        )
      """)
    statement.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_entity ON entity_documents(entity_id)")
    statement.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_activity ON entity_documents(source_activity_id)")
    // source_conversation_id is absent from the CREATE TABLE above and comes only from this ALTER,
    // yet tryInsert and mapDocument both use it.
    DbHelpers.execSafely(statement, "ALTER TABLE entity_documents ADD COLUMN source_conversation_id TEXT")

    // External-content FTS5 table: it indexes entity_documents rows by rowid without storing its
    // own copy, so tryInsert must push changes into it.
    try
      statement.execute("""
          CREATE VIRTUAL TABLE IF NOT EXISTS entity_docs_fts USING fts5(
            title, summary, instrument,
            content='entity_documents', content_rowid='rowid'
          )
        """)
    catch
      // A failure here is only logged, so the schema still loads on SQLite builds without FTS5;
      // searchDocuments then returns empty lists.
      case e: java.sql.SQLException =>
        logger.debug(s"FTS5 table entity_docs_fts already exists or not supported: ${e.getMessage}")

    statement.close()

  /**
   * Try captures every failure, including connection and insert errors, so callers get Failure
   * instead of an exception.
   */
  def tryInsert(doc: EntityDocument): Try[Unit] = Try:
    withConnection: connection =>
      // OR REPLACE makes an existing id an overwrite rather than a conflict.
      val statement = connection.prepareStatement("""
        INSERT OR REPLACE INTO entity_documents (
          id, entity_id, title, summary, content, size_bytes, content_type,
          instrument, source_activity_id, source_action_index, source_conversation_id,
          embedding, embedding_model, created_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      statement.setString(1, doc.id)
      statement.setString(2, doc.entityId)
      statement.setString(3, doc.title)
      statement.setString(4, doc.summary)
      doc.content match
        case Some(c) => statement.setString(5, c)
        case None    => statement.setNull(5, java.sql.Types.VARCHAR)
      statement.setLong(6, doc.sizeBytes)
      statement.setString(7, doc.contentType)
      statement.setString(8, doc.instrument)
      statement.setString(9, doc.sourceActivityId)
      statement.setInt(10, doc.sourceActionIndex)
      doc.sourceConversationId match
        case Some(c) => statement.setString(11, c)
        case None    => statement.setNull(11, java.sql.Types.VARCHAR)
      doc.embedding match
        // Doubles are narrowed to Float before encoding, so a read through mapDocument may differ
        // slightly from what was written.
        case Some(v) => statement.setBytes(12, vectorToBytes(v.map(_.toFloat)))
        case None    => statement.setNull(12, java.sql.Types.BLOB)
      doc.embeddingModel match
        case Some(m) => statement.setString(13, m)
        case None    => statement.setNull(13, java.sql.Types.VARCHAR)
      // Instant.toString writes ISO-8601 text; mapDocument parses it back, and the created_at
      // orderings below compare this text.
      statement.setString(14, doc.createdAt.toString)
      statement.executeUpdate()
      statement.close()

      // An index sync failure is logged and swallowed, so the Try still succeeds and the row
      // exists but may be missing from searchDocuments results.
      try
        DbHelpers.syncFts(connection, "entity_documents", "entity_docs_fts", doc.id, Seq(
          "title"      -> doc.title,
          "summary"    -> doc.summary,
          "instrument" -> doc.instrument
        ))
      catch
        case e: java.sql.SQLException =>
          logger.debug(s"FTS sync failed for entity document ${doc.id}: ${e.getMessage}")

  def findDocumentById(id: String): Option[EntityDocument] = withConnection: connection =>
    val statement = connection.prepareStatement("SELECT * FROM entity_documents WHERE id = ?")
    statement.setString(1, id)
    val set = statement.executeQuery()
    val result = if set.next() then Some(mapDocument(set)) else None
    set.close()
    statement.close()
    result

  def listDocumentsByEntity(entityId: String): List[EntityDocumentHint] = withConnection: connection =>
    val statement = connection.prepareStatement(
      "SELECT id, title, summary, instrument, size_bytes FROM entity_documents WHERE entity_id = ? ORDER BY created_at DESC"
    )
    statement.setString(1, entityId)
    val set = statement.executeQuery()
    // Each next() advances the shared cursor and map reads the current row; toList forces every
    // row before the set is closed below.
    val hints = Iterator.continually(set)
      .takeWhile(_.next())
      .map(r => EntityDocumentHint(
        r.getString("id"),
        r.getString("title"),
        r.getString("summary"),
        r.getString("instrument"),
        r.getLong("size_bytes")
      ))
      .toList
    set.close()
    statement.close()
    hints

  /**
   * Batches many entity lookups into one IN query and groups the rows by entity.
   */
  def findDocumentsByEntityIds(entityIds: List[String]): Map[String, List[EntityDocumentHint]] =
    // Skips the query because an empty IN list is not valid SQL.
    if entityIds.isEmpty then Map.empty
    else withConnection: connection =>
      // One placeholder per id, e.g. three ids give "?,?,?" bound at positions 1 to 3.
      val placeholders = entityIds.map(_ => "?").mkString(",")
      val statement = connection.prepareStatement(
        s"SELECT id, entity_id, title, summary, instrument, size_bytes FROM entity_documents WHERE entity_id IN ($placeholders) ORDER BY created_at DESC"
      )
      entityIds.zipWithIndex.foreach((entityId, i) => statement.setString(i + 1, entityId))
      val set = statement.executeQuery()
      val rows = Iterator.continually(set)
        .takeWhile(_.next())
        .map(r => (r.getString("entity_id"), EntityDocumentHint(
          r.getString("id"),
          r.getString("title"),
          r.getString("summary"),
          r.getString("instrument"),
          r.getLong("size_bytes")
        )))
        .toList
      set.close()
      statement.close()
      // groupBy keeps rows in traversal order within each group, so each list stays newest first;
      // entities with no documents have no key in the map.
      rows.groupBy(_._1).view.mapValues(_.map(_._2)).toMap

  /**
   * Returns document ids with a relevance score, where higher means more relevant.
   */
  def searchDocuments(query: String, limit: Int): List[(String, Double)] =
    // Blank input returns at once, without a connection or query.
    if query.isBlank then List.empty
    else withConnection: connection =>
      val ftsQuery = toFtsQuery(query)
      val statement = connection.prepareStatement("""
          SELECT ed.id, bm25(entity_docs_fts, 5.0, 3.0, 1.0) as score
          FROM entity_docs_fts
          JOIN entity_documents ed ON entity_docs_fts.rowid = ed.rowid
          WHERE entity_docs_fts MATCH ?
          ORDER BY score
          LIMIT ?
        """)
      statement.setString(1, ftsQuery)
      statement.setInt(2, limit)
      try
        val set = statement.executeQuery()
        val buffer = new ListBuffer[(String, Double)]()
        while set.next() do
          // bm25 gives lower values to better matches; negate so higher means more relevant
          buffer += ((set.getString("id"), -set.getDouble("score")))
        set.close()
        buffer.toList
      catch
        // Bad match syntax or a missing FTS table yields an empty result rather than an error.
        case e: java.sql.SQLException =>
          logger.debug(s"FTS5 entity doc search failed: ${e.getMessage}")
          List.empty
      finally
        statement.close()

  /**
   * Name matching is whole-string and case-insensitive. Every entity that shares the name
   * contributes documents.
   */
  def findDocumentsByEntityName(name: String, limit: Int): List[EntityDocument] = withConnection: connection =>
    val statement = connection.prepareStatement("""
        SELECT ed.* FROM entity_documents ed
        JOIN knowledge_entities ke ON ke.id = ed.entity_id
        WHERE LOWER(ke.name) = LOWER(?)
        ORDER BY ed.created_at DESC
        LIMIT ?
      """)
    statement.setString(1, name)
    statement.setInt(2, limit)
    val set = statement.executeQuery()
    val documents = Iterator.continually(set)
      .takeWhile(_.next())
      .map(mapDocument)
      .toList
    set.close()
    statement.close()
    documents

  /**
   * Entity name must match fully; the title only needs to contain the given text.
   */
  def findDocumentByEntityAndTitle(entityName: String, title: String): Option[EntityDocument] = withConnection: connection =>
    val statement = connection.prepareStatement("""
        SELECT ed.* FROM entity_documents ed
        JOIN knowledge_entities ke ON ke.id = ed.entity_id
        WHERE LOWER(ke.name) = LOWER(?) AND LOWER(ed.title) LIKE LOWER(?)
        LIMIT 1
      """)
    statement.setString(1, entityName)
    // Any % or _ inside title acts as a LIKE wildcard too.
    statement.setString(2, s"%$title%")
    val set = statement.executeQuery()
    val result = if set.next() then Some(mapDocument(set)) else None
    set.close()
    statement.close()
    result

  /**
   * Reads the row at the cursor's current position; the caller must have already advanced it with
   * next().
   */
  private def mapDocument(set: ResultSet): EntityDocument =
    // Nullable columns are wrapped in Option. Instant.parse throws if created_at is not valid
    // ISO-8601 text.
    EntityDocument(
      id = set.getString("id"),
      entityId = set.getString("entity_id"),
      title = set.getString("title"),
      summary = set.getString("summary"),
      content = Option(set.getString("content")),
      sizeBytes = set.getLong("size_bytes"),
      contentType = set.getString("content_type"),
      instrument = set.getString("instrument"),
      sourceActivityId = set.getString("source_activity_id"),
      sourceActionIndex = set.getInt("source_action_index"),
      sourceConversationId = Option(set.getString("source_conversation_id")),
      embedding = Option(set.getBytes("embedding")).map(bytesToVector(_).map(_.toDouble)),
      embeddingModel = Option(set.getString("embedding_model")),
      createdAt = Instant.parse(set.getString("created_at"))
    )
}
