/*
 * Models a document attached to an entity and traced to the activity action that produced it,
 * optionally carrying an embedding vector, with circe JSON codecs derived from its fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import java.time.Instant

case class EntityDocument(
    id: String,
    entityId: String,
    title: String,
    summary: String,
    content: Option[String],
    sizeBytes: Long,
    contentType: String,
    instrument: String,
    sourceActivityId: String,
    sourceActionIndex: Int,
    sourceConversationId: Option[String] = None,
    embedding: Option[Vector[Double]] = None,
    embeddingModel: Option[String] = None,
    createdAt: Instant
)

object EntityDocument:
  given Encoder[EntityDocument] =
    ConfiguredEncoder.derived[EntityDocument](using Configuration.default)

  /**
   * Decoding treats absent Option keys as None, and createdAt must be an ISO-8601 instant string.
   */
  given Decoder[EntityDocument] =
    ConfiguredDecoder.derived[EntityDocument](using Configuration.default)
