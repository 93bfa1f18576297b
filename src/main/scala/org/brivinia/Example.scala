package org.brivinia

import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.brivinia.BasedProcessFunctions.ConnectProcessFunction
import org.brivinia.RelationType.Payload

import scala.jdk.CollectionConverters._

/** Runs ConnectProcessFunction on relation "orders" in a local Flink job and prints what it emits. */
object Example {
  def order(action: String, orderkey: Int, custkey: Int, orderdate: String, time: Long): Payload =
    new Payload("orders", action, custkey, Array(orderkey, custkey, orderdate), Array("orderkey", "custkey", "orderdate"), time)

  def aggregate(custkey: Int, revenue: Double, time: Long): Payload =
    new Payload("Aggregate", "Insert", custkey, Array(custkey, revenue), Array("custkey", "revenue"), time)

  /** Joins relation "orders" on custkey, adding its orderdate to each Aggregate. */
  def connect(nextKey: Array[String] = Array("custkey"), primaryKey: Array[String] = Array("orderkey"),
              testMemory: Boolean = false): ConnectProcessFunction[Any] =
    new ConnectProcessFunction[Any]("orders", 0, Array("custkey"), nextKey, Array("orderdate"), false, primaryKey,
      testMemory) {}

  /** Keys the records by _3, runs them through function and gives each output as one line. */
  def join(function: ConnectProcessFunction[Any], records: Payload*): List[String] = {
    val env = StreamExecutionEnvironment.createLocalEnvironment(1)
    env.fromData(records.asJava, TypeInformation.of(classOf[Payload]))
      .keyBy((p: Payload) => p._3, TypeInformation.of(classOf[Any]))
      .process(function)
      .executeAndCollect().asScala
      .map(p => s"${p._1} ${p._2} ${p._3} ${p._5.mkString("[", ", ", "]")} ${p._4.mkString("[", ", ", "]")} ${p._6}")
      .toList
  }

  def main(args: Array[String]): Unit =
    join(connect(),
      order("Insert", 1, 10, "1995-01-01", 1000), order("Insert", 2, 10, "1995-02-02", 2000), aggregate(10, 5.0, 3000),
      aggregate(20, 7.0, 50000), order("Insert", 3, 20, "1995-03-03", 45000),
      order("Insert", 4, 30, "1995-04-04", 1000), order("Delete", 4, 30, "1995-04-04", 2000),
      aggregate(30, 1.0, 5000), aggregate(30, 2.0, 20000)
    ).foreach(println)
}
