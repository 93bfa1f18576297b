/*
 * Keyed Flink function that joins this relation's tuples, identified by `name`, with tuples tagged
 * "Aggregate" and emits each aggregate extended with the `outputKey` attribute values of a
 * matching tuple, keyed by `nextKey`. `processBuffer` creates the per-key state on the first tuple
 * for a key. It buffers aggregates inside a `timeout` window behind the newest aggregate
 * timestamp, and emits buffered aggregates when an insert of this relation arrives no later than
 * that timestamp. `process` records inserts in `alive` and pairs each incoming aggregate with
 * every alive tuple. Deletes are held in `delete_value` and applied to `alive` only once they fall
 * out of the window.
 */
package org.brivinia.BasedProcessFunctions

import org.apache.flink.annotation.Public
import org.apache.flink.api.common.state.{ValueState, ValueStateDescriptor}
import org.apache.flink.api.common.typeinfo.{BasicTypeInfo, TypeHint, TypeInformation}
import org.apache.flink.configuration.Configuration
import org.apache.flink.streaming.api.functions.KeyedProcessFunction
import org.apache.flink.util.Collector
import org.brivinia.RelationType.{Payload, RelationTypeBased}

import scala.collection.mutable.{ArrayBuffer, HashSet}

/**
 * Input and output are both `Payload`. Fields read here are `_1` relation name or "Aggregate",
 * `_2` operation, `_3` key, `_4` values, `_5` attribute names and `_6` timestamp.
 */
@Public
abstract class ConnectProcessFunction[K](name: String, maxC: Int, thisKey: Array[String],
                                         nextKey: Array[String], outputKey: Array[String],
                                         isLast: Boolean = false, primaryKey: Array[String] = Array[String](),
                                         testMemory:Boolean=false) extends
  BasedProcessFunction[K,Payload,Payload](0,0,name,testMemory) {
  var alive: ValueState[HashSet[RelationTypeBased]] = _
  var onholdCount: ValueState[Int] = _
  var aggregateBuffer: ValueState[HashSet[Payload]] = _
  var lastTimeStamp: ValueState[Long] = _
  var delete_value: ValueState[HashSet[Payload]] = _
  /**
   * Reusable buffers for building the emitted attributes in `process`; they are cleared after each
   * emitted tuple.
   */
  var NextAttribute = new ArrayBuffer[Any]()
  var NextKey = new ArrayBuffer[String]()

  override def initstate(): Unit = {
    // State names are prefixed with `name`, so several instances of this function keep separate
    // state.
    val aliveDescriptor = new ValueStateDescriptor(name + "ConnectAlive", TypeInformation.of(new TypeHint[(HashSet[RelationTypeBased])]() {}))
    val deleteDescriptor = new ValueStateDescriptor(name + "ConnectDelete", TypeInformation.of(new TypeHint[(HashSet[Payload])]() {}))
    val aggregateDescriptor = new ValueStateDescriptor(name + "ConnectAggregate", TypeInformation.of(new TypeHint[(HashSet[Payload])]() {}))
    val countDescriptor = new ValueStateDescriptor(name + "ConnectCount", BasicTypeInfo.INT_TYPE_INFO.asInstanceOf[TypeInformation[Int]])
    val timestampDescriptor = new ValueStateDescriptor(name + "ConnectTimestamp", BasicTypeInfo.LONG_TYPE_INFO.asInstanceOf[TypeInformation[Long]])
    alive = getRuntimeContext().getState(aliveDescriptor)
    onholdCount = getRuntimeContext().getState(countDescriptor)
    delete_value = getRuntimeContext().getState(deleteDescriptor)
    aggregateBuffer = getRuntimeContext().getState(aggregateDescriptor)
    lastTimeStamp = getRuntimeContext().getState(timestampDescriptor)
  }

  override def open(parameters: Configuration): Unit = {
    initstate()
    // With `testMemory` set, open forces a GC and waits 30 s. It then prints used heap in MiB
    // along with the inherited `OutputAccur` and `StoreAccur` values.
    if (testMemory){
      Runtime.getRuntime().runFinalization()
      Runtime.getRuntime().gc()
      Thread.sleep(30000)
      System.out.println("Memory usage " + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/(1024*1024)+", "+ "EnumerationTime "+OutputAccur+", "+
        "StorageTime " +StoreAccur)
    }
  }

  override def process(value_raw: Payload, ctx: KeyedProcessFunction[K,Payload,Payload]#Context, out: Collector[Payload]): Unit = {
    if (value_raw._2 == "Insert" || value_raw._2 == "Delete") {
      if (value_raw._1 == name) {
        val value = new RelationTypeBased(value_raw._6,value_raw._5,value_raw._4,primaryKey)
        if (value_raw._2 == "Insert") {
          // Reads `alive` without a null check; the set is created by `processBuffer`.
          alive.value().add(value)
        }
      }
    }

    if (value_raw._1 == "Aggregate") {
      for (i <- alive.value()) {
        while (NextAttribute.nonEmpty) {

        }
        for (j <- value_raw._4.indices){
          NextAttribute+=value_raw._4(j)
          NextKey+=value_raw._5(j)
        }
        for (j <- outputKey.indices){
          NextKey += outputKey(j)
          // Output values are looked up on the alive tuple by attribute name through its apply
          // method.
          NextAttribute += i(outputKey(j))
        }
        val t1=value_raw._4
        val t2=value_raw._5
        // The incoming payload is rewritten in place for emission, then `_4` and `_5` are restored
        // after `collect`. `_3` keeps the last computed key.
        value_raw._4=NextAttribute.toArray
        value_raw._5=NextKey.toArray
        value_raw._3=setKey(value_raw._5,value_raw._4)
        out.collect(value_raw)
        value_raw._4=t1
        value_raw._5=t2
        NextKey.clear()
        NextAttribute.clear()
      }
    }
  }

  override def processBuffer(value_raw: Payload, ctx: KeyedProcessFunction[K,Payload,Payload]#Context, out: Collector[Payload]): Unit = {
    if (alive.value()==null){
      alive.update(new HashSet[RelationTypeBased]())
      aggregateBuffer.update(new HashSet[Payload]())
      onholdCount.update(0)
      delete_value.update(new HashSet[Payload]())
      lastTimeStamp.update(0)
    }

    if (value_raw._1 == "Aggregate") {
      // Example with timeout 10000 and lastTimeStamp 50000: an aggregate at 39000 gives 49000 <
      // 50000 and is dropped; one at 41000 is buffered.
      if (value_raw._6 + timeout >= lastTimeStamp.value()) {
        aggregateBuffer.value().add(value_raw)
      }
      if (value_raw._6 > lastTimeStamp.value()) {
        lastTimeStamp.update(value_raw._6)
      }
    }

    if (value_raw._2 == "Insert") {
      // Only inserts no newer than the latest aggregate timestamp trigger emission.
      if (lastTimeStamp.value() >= value_raw._6) {
        if (value_raw._1 == name) {
          val tSet = aggregateBuffer.value()
          // Iterates over a copy, so removing from `tSet` during the loop is allowed.
          for (i <- tSet.toList) {
            //Delete those Aggregate contents not in Windows anymore
            if (i._6<lastTimeStamp.value()-timeout){
              tSet.remove(i)
            }
            // Find those Aggregate contents that should be counted
            else if (i._6 >= value_raw._6){
              // These locals shadow the fields of the same name, so the field buffers are
              // untouched here.
              var NextAttribute=new ArrayBuffer[Any]()
              var NextKey=new ArrayBuffer[String]()
              for (j <- i._4.indices){
                NextAttribute+=i._4(j)
                NextKey+=i._5(j)
              }
              for (j <- outputKey.indices){
                NextKey +=outputKey(j)
                // Each output key takes the insert's value for every attribute of that name. If
                // the name is missing, the key is added with no value.
                for (k <- value_raw._5.indices){
                  if (value_raw._5(k)==outputKey(j))
                    NextAttribute+=value_raw._4(k)
                }
              }
              val t1=i._4
              val t2=i._5
              i._4=NextAttribute.toArray
              i._5=NextKey.toArray
              i._3=setKey(i._5,i._4)

              out.collect(i)
              i._4=t1
              i._5=t2
            }
          }
        }
      }
    }

    if (value_raw._2 == "Delete") {
      if (value_raw._1 == name) {
        delete_value.value().add(value_raw)
      }
    }
    // A delete removes its tuple from `alive` only when older than lastTimeStamp - timeout, so
    // in-window aggregates can still join with it.
    for (i <- delete_value.value().toList){
      if (i._6 < lastTimeStamp.value()-timeout){
        val value = new RelationTypeBased(i._6,i._5,i._4,primaryKey)
        alive.value().remove(value)
        delete_value.value().remove(i)
      }
    }

  }

  override def expire(ctx: KeyedProcessFunction[K,Payload,Payload]#Context): Unit ={

  }
  override def storeStream(value: Payload, ctx: KeyedProcessFunction[K,Payload,Payload]#Context): Unit ={

  }
  override def testExists(value: Payload, ctx: KeyedProcessFunction[K,Payload,Payload]#Context): Boolean = {
    false
  }
  override def enumeration(out: Collector[Payload]):Unit={

  }

  /**
   * Compares arrays as sets: equal length, and each element of `s1` appears in `s2`; order is
   * ignored.
   */
  private def isEqual(s1: Array[String], s2: Array[String]): Boolean = {
    if (s1.length != s2.length) false
    else {
      for (i <- s1) {
        if (!s2.contains(i))
          return false
      }
      true
    }
  }

  /**
   * Scratch buffer for `setKey`, cleared before it returns.
   */
  val tempArray= new ArrayBuffer[Any]()
  private val timeout = 10000
  /**
   * Counter shared by every key on this instance; it is not Flink state.
   */
  private var cnt = 0
  /**
   * Example: nextKey [a,b], attributes [b,x,a], values [2,9,1]. Key a picks 1 and key b picks 2,
   * so the result is (1,2). With no nextKey the result is 1.
   */
  private def setKey(attribute: Array[String], value: Array[Any]): Any = {
    while (tempArray.nonEmpty){

    }
    if (nextKey.length != 0) {
      nextKey.indices.foreach(i => {
        attribute.indices.foreach(j =>
          if (attribute(j) == nextKey(i)) {
            tempArray += value(j)
          }
        )
        // No matching attribute for this key: use a fresh counter value instead
        if (i == tempArray.length){
          cnt+=1
          tempArray+=cnt
        }
      })
    }
    val temp = tempArray.length match {
      case 0 => 1
      case 1 => tempArray(0)
      case 2 => (tempArray(0), tempArray(1))
      case 3 => (tempArray(0), tempArray(1), tempArray(2))
      // Keys with four or more values raise an exception.
      case _ => throw new Exception("Not implemented yet!")
    }
    tempArray.clear()
    temp
  }


}
