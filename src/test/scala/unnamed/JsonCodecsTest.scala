/*
 * Checks that the circe codecs derived with the default configuration use the Scala field names as
 * JSON keys and round-trip their values. It also checks that an absent optional key decodes and
 * that a missing required key is rejected.
 */
package unnamed

import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant

class JsonCodecsTest:
  @Test def typesRoundTripWithTheirFieldNamesAsKeys(): Unit =
    val preview = DedupMergePreview("Web", "The web service", List("http"), List.empty, List("5xx"), List("site"), List("serves pages"))
    val proposal = DedupProposal(List(DedupCluster("e1", List("e2", "e3"), preview)))
    val json = proposal.asJson
    // The keys are the field names as written, such as keepEntityId, with no renaming.
    assertEquals(Some("e1"), json.hcursor.downField("clusters").downArray.get[String]("keepEntityId").toOption)
    assertEquals(Some(List("site")), json.hcursor.downField("clusters").downArray.downField("mergePreview").get[List[String]]("addedAliases").toOption)
    assertEquals(Right(proposal), decode[DedupProposal](json.noSpaces))

    val reference = EntityReference("e1", "Web", "service", List("serves pages"), List(EntityDocumentHint("d1", "Guide", "How to", "shell", 42)), true)
    // sizeBytes written as the Int 42 reads back as a Long.
    assertEquals(Some(42L), reference.asJson.hcursor.downField("documents").downArray.get[Long]("sizeBytes").toOption)
    assertEquals(Right(reference), decode[EntityReference](reference.asJson.noSpaces))

  @Test def entityDocumentDecodesAbsentOptionsAndRejectsMissingRequiredKeys(): Unit =
    val document = EntityDocument("d1", "e1", "Guide", "How to", None, 10, "text/plain", "shell", "a1", 0,
      createdAt = Instant.parse("2026-01-02T03:04:05Z"))
    val json = document.asJson
    // An Instant is encoded as an ISO-8601 string.
    assertEquals(Some("2026-01-02T03:04:05Z"), json.hcursor.get[String]("createdAt").toOption)
    // Without the content key the document still decodes to an equal value, so that optional field
    // may be left out.
    assertEquals(Right(document), decode[EntityDocument](json.mapObject(_.filterKeys(_ != "content")).noSpaces))
    // Removing title makes decoding fail, because that field is not optional.
    assertTrue(decode[EntityDocument](json.mapObject(_.remove("title")).noSpaces).isLeft)
