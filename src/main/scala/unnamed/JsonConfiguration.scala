package unnamed

import io.circe.derivation.Configuration

/** Field names stay as written in the JSON keys of the codecs derived without naming a configuration. */
given Configuration = Configuration.default
