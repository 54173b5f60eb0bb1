package converters

import json.JsonFormat

/** Converts bodies to and from objects with [format]. */
class SerializationConverter(val format: JsonFormat)
