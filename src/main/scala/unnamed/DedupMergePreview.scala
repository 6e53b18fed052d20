/*
 * Carries a preview of a merge result: the final name and description, plus the values each
 * attribute list would gain.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

/** 병합 시 추가될 항목 프리뷰 */
case class DedupMergePreview(
    name: String,
    description: String,
    addedKeywords: List[String],
    addedTriggerConditions: List[String],
    addedIndicators: List[String],
    addedAliases: List[String],
    addedStatements: List[String],
)

object DedupMergePreview:
  /**
   * The derived codecs mirror these fields, so renaming a field changes the JSON.
   */
  given Encoder[DedupMergePreview] = ConfiguredEncoder.derived
  given Decoder[DedupMergePreview] = ConfiguredDecoder.derived
