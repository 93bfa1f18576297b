package org.brivinia.RelationType

/**
 * A stream record: relation name ("Aggregate" for an aggregate result), action ("Insert" or
 * "Delete"), key, attribute values, attribute names and timestamp. Equality is identity.
 */
class Payload(val _1: String, val _2: String, var _3: Any, var _4: Array[Any], var _5: Array[String],
              val _6: Long)
