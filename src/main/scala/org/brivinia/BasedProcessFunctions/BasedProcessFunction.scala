package org.brivinia.BasedProcessFunctions

import org.apache.flink.streaming.api.functions.KeyedProcessFunction
import org.apache.flink.util.Collector

/**
 * Base of the keyed functions: each record is handed to processBuffer first, then to process.
 * OutputAccur and StoreAccur add up the enumeration and storage times.
 */
abstract class BasedProcessFunction[K, I, O](expireTime: Int, storeTime: Int, name: String,
                                             testMemory: Boolean) extends KeyedProcessFunction[K, I, O] {
  var OutputAccur = 0L
  var StoreAccur = 0L

  def initstate(): Unit
  def process(value: I, ctx: KeyedProcessFunction[K, I, O]#Context, out: Collector[O]): Unit
  def processBuffer(value: I, ctx: KeyedProcessFunction[K, I, O]#Context, out: Collector[O]): Unit
  def expire(ctx: KeyedProcessFunction[K, I, O]#Context): Unit
  def storeStream(value: I, ctx: KeyedProcessFunction[K, I, O]#Context): Unit
  def testExists(value: I, ctx: KeyedProcessFunction[K, I, O]#Context): Boolean
  def enumeration(out: Collector[O]): Unit

  override def processElement(value: I, ctx: KeyedProcessFunction[K, I, O]#Context, out: Collector[O]): Unit = {
    processBuffer(value, ctx, out)
    process(value, ctx, out)
  }
}
