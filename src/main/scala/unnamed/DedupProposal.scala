/*
 * Bundles the proposed duplicate clusters into one object with derived circe JSON codecs.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

case class DedupProposal(
    clusters: List[DedupCluster]
)

object DedupProposal:
  given Encoder[DedupProposal] = ConfiguredEncoder.derived
  given Decoder[DedupProposal] = ConfiguredDecoder.derived
