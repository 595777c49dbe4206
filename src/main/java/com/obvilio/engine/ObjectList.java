/*
 * Growable array list of objects that keeps its entries packed in items[0..count) and nulls every
 * slot it frees. add doubles the array when it is full, and removeAt shifts the later entries one
 * place left.
 */
package com.obvilio.engine;

public final class ObjectList {
   private Object[] items;
   private int count;

   public ObjectList(int iCapacity) {
      this.items = new Object[iCapacity];
      this.count = 0;
   }

    public final Object get(int iIndex) {
       // Checks only the array length, not count, so an index at or past count returns null or
       // whatever the slot holds.
       return this.items[iIndex];
    }

    public final void removeAt(int iIndex) {
       // Example: count 5, removing index 1 copies the 3 entries at 2..4 down to 1..3, then the
       // last slot is nulled. Removing the last entry skips the copy.
       if(iIndex < this.count - 1) {
          System.arraycopy(this.items, iIndex + 1, this.items, iIndex, this.count -1 - iIndex);
       }

       this.items[--this.count] = null;
    }

    public final int size() {
       return this.count;
    }

    public final void clear() {
       for(int i = 0; i < this.count; ++i) {
          this.items[i] = null;
       }

       this.count = 0;
    }

    public final void add(Object item) {
       if(this.count == this.items.length) {
          // Doubling grows capacity 2 to 4 to 8, and so on.
          Object[] newItems = new Object[this.items.length << 1];
          System.arraycopy(this.items,
                  0,
                  newItems,
                  0,
                  this.items.length);
          this.items = null;
          this.items = newItems;
       }

       this.items[this.count++] = item;
    }

    public final int indexOf(Object pObject) {
       for(int i = 0; i < this.count; ++i) {
          // equals is called on the stored entry, so the first entry equal to the argument wins.
          if(this.items[i].equals(pObject)) {
             return i;
          }
       }

       return -1;
    }
}
