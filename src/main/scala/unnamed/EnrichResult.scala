/*
 * Holds counts of enriched and re-embedded items plus error messages, with circe JSON encoding and
 * decoding derived from its fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class EnrichResult(enriched: Int, reembedded: Int, errors: List[String])

object EnrichResult:
  given Encoder[EnrichResult] =
    ConfiguredEncoder.derived[EnrichResult](using Configuration.default)

  given Decoder[EnrichResult] =
    ConfiguredDecoder.derived[EnrichResult](using Configuration.default)
