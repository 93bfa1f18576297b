/*
 * These tests run ConnectProcessFunction through Example.join on a local Flink job and compare its
 * formatted output lines. Each one builds Payload records, picks a connect() setup and asserts the
 * exact emitted strings. They cover which relation joins, timing windows, deletes, output keys and
 * memory printing.
 */
package org.brivinia

import java.io.{ByteArrayOutputStream, PrintStream}

import org.apache.flink.util.ExceptionUtils
import org.brivinia.Example.{aggregate, connect, join, order}
import org.brivinia.RelationType.Payload
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class ConnectProcessFunctionTest {
  /**
   * Expected attribute names on each joined Aggregate: its own custkey and revenue, followed by
   * the orders orderdate.
   */
  private val names = "[custkey, revenue, orderdate]"

  @Test def aggregateJoinsLiveTuplesOfItsRelationOnly(): Unit = {
    val other = new Payload("lineitem", "Insert", 10, Array(9, 10, "1999-09-09"), Array("orderkey", "custkey", "orderdate"), 500)
    // The two matches are sorted first, so the test does not depend on their emit order.
    assertEquals(List(s"Aggregate Insert 10 $names [10, 5.0, 1995-01-01] 3000", s"Aggregate Insert 10 $names [10, 5.0, 1995-02-02] 3000"),
      join(connect(), other, order("Insert", 1, 10, "1995-01-01", 1000), order("Insert", 2, 10, "1995-02-02", 2000),
        aggregate(10, 5.0, 3000)).sorted)
  }

  @Test def lateInsertMeetsBufferedAggregatesInTheWindow(): Unit =
    // Only the 2.0 aggregate at time 50000 is expected to join both orders; the 1.0 aggregate at
    // 30000 produces nothing.
    assertEquals(List(s"Aggregate Insert 20 $names [20, 2.0, 1995-03-03] 50000", s"Aggregate Insert 20 $names [20, 2.0, 1995-05-05] 50000"),
      join(connect(), aggregate(20, 1.0, 30000), aggregate(20, 2.0, 50000), order("Insert", 3, 20, "1995-03-03", 20000),
        order("Insert", 5, 20, "1995-05-05", 25000)))

  @Test def deletedTupleJoinsUntilItLeavesTheWindow(): Unit = {
    // The second pair uses an empty primaryKey, so this delete must match the insert on every
    // attribute name and value.
    val byAllAttributes = new Payload("orders", "Delete", 30, Array(4L, 30, "1995-04-04"), Array("orderkey", "custkey", "orderdate"), 2000)
    for ((function, delete) <- List(connect() -> order("Delete", 4, 30, "1995-04-04", 2000), connect(primaryKey = Array()) -> byAllAttributes))
      // The aggregate at 5000 still joins the deleted tuple, but the one at 20000 does not.
      assertEquals(List(s"Aggregate Insert 30 $names [30, 1.0, 1995-04-04] 5000"),
        join(function, order("Insert", 4, 30, "1995-04-04", 1000), delete, aggregate(30, 1.0, 5000), aggregate(30, 2.0, 20000)))
  }

  @Test def nextKeyBuildsTheOutputKey(): Unit = {
    def keys(nextKey: String*) = join(connect(nextKey.toArray), order("Insert", 1, 10, "1995-01-01", 1000),
      aggregate(10, 5.0, 3000), aggregate(10, 6.0, 4000)).map(_.split(" ")(2))
    assertEquals(List("1", "1"), keys())
    assertEquals(List("(10,1995-01-01)", "(10,1995-01-01)"), keys("custkey", "orderdate"))
    assertEquals(List("(1,10,1995-01-01)", "(2,10,1995-01-01)"), keys("region", "custkey", "orderdate"))
    val failure = assertThrows(classOf[Exception], () => keys("region", "custkey", "orderdate", "revenue"))
    // Flink wraps the job failure, so the message is searched through the whole cause chain.
    assertTrue(ExceptionUtils.findThrowableWithMessage(failure, "Not implemented yet!").isPresent)
  }

  @Test def openReportsMemoryWhenAsked(): Unit = {
    val printed = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(printed, true))
    try join(connect(testMemory = true), aggregate(10, 5.0, 3000))
    finally System.setOut(stdout)
    // (?s) lets the dots cross newlines, and \R accepts any line break.
    assertTrue(printed.toString.matches("(?s).*Memory usage \\d+, EnumerationTime 0, StorageTime 0\\R.*"), printed.toString)
  }
}
