package unnamed

import io.circe.*
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

/**
 * Derivation needs a given Configuration in scope; it fixes JSON key naming.
 */
object DedupCluster:
  given Encoder[DedupCluster] = ConfiguredEncoder.derived
  given Decoder[DedupCluster] = ConfiguredDecoder.derived
