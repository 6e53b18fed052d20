/*
 * Holds one document hint as a five-field record and supplies circe JSON codecs for it, derived
 * from its fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class EntityDocumentHint(
    documentId: String,
    title: String,
    summary: String,
    instrument: String,
    sizeBytes: Long
)

object EntityDocumentHint {
  /**
   * The default configuration keeps each field name as its JSON key.
   */
  given Encoder[EntityDocumentHint] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[EntityDocumentHint] = ConfiguredDecoder.derived(using Configuration.default)
}
