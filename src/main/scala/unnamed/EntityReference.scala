/*
 * An entity reference record with statements, document hints and a pinned flag, plus derived circe
 * JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

case class EntityReference(
    entityId: String,
    name: String,
    entityType: String,
    statements: List[String],
    documents: List[EntityDocumentHint],
    pinned: Boolean
)

object EntityReference:
  /**
   * Encodes documents through EntityDocumentHint's own givens.
   */
  given Encoder[EntityReference] = ConfiguredEncoder.derived
  given Decoder[EntityReference] = ConfiguredDecoder.derived
