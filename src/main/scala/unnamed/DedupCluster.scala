package unnamed

import io.circe.*
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

/** The entity that is kept, the entities merged into it, and what the merge adds to it. */
case class DedupCluster(
    keepEntityId: String,
    mergeEntityIds: List[String],
    mergePreview: DedupMergePreview,
)

/**
 * Derivation needs a given Configuration in scope; it fixes JSON key naming.
 */
object DedupCluster:
  given Encoder[DedupCluster] = ConfiguredEncoder.derived
  given Decoder[DedupCluster] = ConfiguredDecoder.derived
