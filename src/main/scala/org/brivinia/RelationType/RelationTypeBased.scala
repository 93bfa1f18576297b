package org.brivinia.RelationType

/**
 * One live tuple of a relation. Two tuples are equal when their primaryKey values are, or, with no
 * primaryKey, all their attribute names and values; the timestamp is left out.
 */
class RelationTypeBased(timestamp: Long, names: Array[String], values: Array[Any], primaryKey: Array[String]) {
  def apply(attributeName: String): Any = values(names.indexOf(attributeName))

  private def identity: Seq[Any] =
    if (primaryKey.isEmpty) names.toSeq.zip(values) else primaryKey.toSeq.map(apply)

  override def equals(other: Any): Boolean = other match {
    case that: RelationTypeBased => identity == that.identity
    case _ => false
  }

  override def hashCode: Int = identity.##
}
