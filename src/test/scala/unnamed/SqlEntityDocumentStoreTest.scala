/*
 * Tests SqlEntityDocumentStore against a SQLite file in a temporary directory that JUnit sets up
 * for each test. Each test writes EntityDocument values with tryInsert and calling get, so a
 * failed insert fails the test. It then reads them back by id, by entity, by entity name and
 * title, and by word search, checking result order and limits.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.Path
import java.time.Instant

class SqlEntityDocumentStoreTest:
  /**
   * JUnit fills this var before the test method runs.
   */
  @TempDir var dir: Path = null

  /**
   * Lazy so the JDBC URL is built only after dir has been set.
   */
  private lazy val database = Database(s"jdbc:sqlite:${dir.resolve("store.db")}")

  /**
   * ensureSchema runs on first access, so every test starts with the tables in place.
   */
  private lazy val store =
    val store = SqlEntityDocumentStore(database)
    store.ensureSchema()
    store

  /**
   * Every document gets size 10 and MIME type text/plain; `at` sets createdAt in epoch seconds, so
   * the ordering tests can space documents apart.
   */
  private def document(id: String, entityId: String, title: String, summary: String = "notes", instrument: String = "shell",
      at: Long = 0) =
    EntityDocument(id, entityId, title, summary, None, 10, "text/plain", instrument, "activity-1", 0, createdAt = Instant.ofEpochSecond(at))

  @Test def documentComesBackWholeAndIsReplacedById(): Unit =
    val full = document("d1", "e1", "Deploy guide").copy(content = Some("Run the script"), sourceConversationId = Some("c1"),
      embedding = Some(Vector(0.5, -1.25, 3.0)), embeddingModel = Some("embedder"))
    store.ensureSchema()
    store.tryInsert(full).get
    store.tryInsert(document("d2", "e1", "Bare")).get
    assertEquals(Some(full), store.findDocumentById("d1"))
    assertEquals(Some(document("d2", "e1", "Bare")), store.findDocumentById("d2"))
    // Inserting an existing id replaces the row, and the search index follows: "rollback" now
    // finds d1, and "deploy" finds nothing.
    store.tryInsert(full.copy(title = "Rollback guide", content = None)).get
    assertEquals(Some(full.copy(title = "Rollback guide", content = None)), store.findDocumentById("d1"))
    assertEquals(List("d1"), store.searchDocuments("rollback", 5).map(_._1))
    assertEquals(List(), store.searchDocuments("deploy", 5).map(_._1))
    assertEquals(None, store.findDocumentById("missing"))

  @Test def hintsAreListedNewestFirstAndGroupedByEntity(): Unit =
    store.tryInsert(document("old", "e1", "Old", at = 1)).get
    store.tryInsert(document("new", "e1", "New", at = 2)).get
    store.tryInsert(document("other", "e2", "Other", at = 3)).get
    assertEquals(List("new", "old"), store.listDocumentsByEntity("e1").map(_.documentId))
    assertEquals(
      Map("e1" -> List("new", "old"), "e2" -> List("other")),
      store.findDocumentsByEntityIds(List("e1", "e2", "e3")).view.mapValues(_.map(_.documentId)).toMap,
    )
    // A hint carries the id, title, summary and instrument, plus the size of 10.
    assertEquals(EntityDocumentHint("other", "Other", "notes", "shell", 10), store.listDocumentsByEntity("e2").head)
    assertEquals(Map.empty, store.findDocumentsByEntityIds(List.empty))

  @Test def searchMatchesWordsWithTitleWeighingMost(): Unit =
    store.tryInsert(document("in-summary", "e1", "Notes", summary = "backup of the disk")).get
    store.tryInsert(document("in-title", "e1", "Backup plan")).get
    store.tryInsert(document("in-instrument", "e1", "Other", instrument = "backup")).get
    store.tryInsert(document("unrelated", "e1", "Lunch")).get
    // The query ignores case and punctuation, and the title outranks the summary, which outranks
    // the instrument.
    assertEquals(List("in-title", "in-summary", "in-instrument"), store.searchDocuments("BACKUP, please!", 10).map(_._1))
    assertEquals(List("in-title"), store.searchDocuments("backup", 1).map(_._1))
    // Blank or punctuation-only queries give an empty list.
    assertEquals(List.empty, store.searchDocuments("   ", 10))
    assertEquals(List.empty, store.searchDocuments("?! ...", 10))

  @Test def documentsAreFoundByEntityNameAndTitle(): Unit =
    store.ensureSchema()
    // The entity rows go straight into knowledge_entities, where the name lookups below find them.
    database.withConnection { connection =>
      val statement = connection.prepareStatement("INSERT INTO knowledge_entities (id, name) VALUES (?, ?)")
      for (id, name) <- List("e1" -> "Web Service", "e2" -> "Database") do
        statement.setString(1, id)
        statement.setString(2, name)
        statement.executeUpdate()
      statement.close()
    }
    store.tryInsert(document("d1", "e1", "Deploy guide", at = 1)).get
    store.tryInsert(document("d2", "e1", "Rollback guide", at = 2)).get
    store.tryInsert(document("d3", "e2", "Backup guide", at = 3)).get
    // Names match without regard to case, newest first: d2 (at 2) comes before d1 (at 1), and d3
    // belongs to e2.
    assertEquals(List("d2", "d1"), store.findDocumentsByEntityName("web service", 10).map(_.id))
    assertEquals(List("d2"), store.findDocumentsByEntityName("WEB SERVICE", 1).map(_.id))
    assertEquals(Some("d1"), store.findDocumentByEntityAndTitle("Web Service", "deploy").map(_.id))
    assertEquals(None, store.findDocumentByEntityAndTitle("Web Service", "backup"))
    assertEquals(List.empty, store.findDocumentsByEntityName("nobody", 10))
