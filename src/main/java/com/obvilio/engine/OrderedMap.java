/*
 * Insertion-ordered map that spreads keys over 100 fixed hash buckets, each a pair of parallel
 * ObjectLists for keys and values, and also records every key in an order list. The map is its own
 * Enumeration: elements() resets a shared cursor, and nextElement walks the order list, finding
 * each key's value in its bucket. Because the cursor is a field, only one enumeration can run at a
 * time. put does not look for an existing key, so a repeated key is stored again.
 */
package com.obvilio.engine;

import java.util.Enumeration;

public final class OrderedMap implements Enumeration {

    private Object[] keyBuckets;
    private Object[] valueBuckets;
    private ObjectList order;
    private int cursor = 0;
    private int size;
    private int bucketCount = 100;

    public OrderedMap(int capacity) {
        this.keyBuckets = new Object[bucketCount];
        this.valueBuckets = new Object[bucketCount];
        this.order = new ObjectList(bucketCount);
        this.size = 0;
    }

   public final void put(Object key, Object value) {
      // Example: a hash code of 250 lands in bucket 50. Bucket lists are created lazily on the
      // first put into that bucket.
      int bucket = key.hashCode() % this.bucketCount;
      if(this.keyBuckets[bucket] == null) {
         this.keyBuckets[bucket] = new ObjectList(2);
         this.valueBuckets[bucket] = new ObjectList(2);
      }

      ObjectList keys = (ObjectList) this.keyBuckets[bucket];
      ObjectList values = (ObjectList) this.valueBuckets[bucket];
      keys.add(key);
      values.add(value);
      this.order.add(key);
      ++this.size;
   }

   public final void clear() {
      this.size = 0;
      this.order.clear();

      // Bucket lists are dropped, not emptied; the next put recreates them.
      for(int i = 0; i < this.bucketCount; ++i) {
         this.keyBuckets[i] = null;
         this.valueBuckets[i] = null;
      }

   }

   public final void remove(Object key) {
      int bucket = key.hashCode() % this.bucketCount;
      // The order list is searched with equals, so the first occurrence of the key is the one
      // removed.
      int orderIdx = this.order.indexOf(key);
      this.order.removeAt(orderIdx);
      ObjectList keys = (ObjectList) this.keyBuckets[bucket];
      ObjectList values = (ObjectList) this.valueBuckets[bucket];
      int idx = keys.indexOf(key);
      if(idx >= 0) {
         // Key and value lists grow and shrink together, so one index removes the matching pair.
         keys.removeAt(idx);
         values.removeAt(idx);
      } else {
         System.out.println("remove ERROR: " + key);
      }

      --this.size;
   }

   public final Enumeration elements() {
      this.cursor = 0;
      return this;
   }

   @Override
   public final boolean hasMoreElements() {
      return this.cursor < this.size;
   }

   @Override
   public final Object nextElement() {
      // The value is the first bucket entry equal to the key, so a key put twice yields the first
      // stored value for both occurrences.
      Object key = this.order.get(this.cursor++);
      int bucket = key.hashCode() % this.bucketCount;
      ObjectList keys = (ObjectList) this.keyBuckets[bucket];
      ObjectList values = (ObjectList) this.valueBuckets[bucket];
      int size = keys.size();

      for(int i = 0; i < size; ++i) {
         if(keys.get(i).equals(key)) {
            return values.get(i);
         }
      }

      System.out.println("ERROR : " + key);
      return null;
   }

}
