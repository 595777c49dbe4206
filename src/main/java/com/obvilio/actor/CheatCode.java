/*
 * Watches for typed cheat codes. startSequence clears the buffer and opens a 12-second window.
 * While the window is open, recordKey writes each key into a six-entry ring buffer and clears it
 * when keys come more than 2 seconds apart. matchCheatCode reads the buffer as a six-digit decimal
 * number and returns its index in the code table, or -1.
 */
package com.obvilio.actor;

public final class CheatCode {
   private static int writeIndex;
   private static long lastKeyTime;
   private static long sequenceStart;
   private static int[] keyBuffer = new int[6];
   private static final int[] cheatCodes = new int[] {111111, 222222, 333333, 444444, 555555, 666666, 777777, 888888};
   public static boolean recordKey(int keyCode) {
      boolean recorded = false;
		// Outside the window keys are not stored and false is returned.
		if (!isSequenceActive()) {
         recorded = false;
      }
		else {
         if (System.currentTimeMillis() - lastKeyTime > 2000L) {
            reset();
         }
         keyBuffer[writeIndex] = keyCode;
         // Wraps after six keys, so a seventh key overwrites the first slot.
         writeIndex = ++writeIndex % keyBuffer.length;
         lastKeyTime = System.currentTimeMillis();
         recorded = true;
      }
      return recorded;
   }
   private static boolean isSequenceActive() {
      return System.currentTimeMillis() - sequenceStart < 12000L;
   }
   public static int matchCheatCode() {
      int index = 0;
		if (isSequenceActive()) {
         int typed = 0;
			for (int i = 0; i < keyBuffer.length; i++) {
            // Reads the entries in index order as decimal digits. Six presses of key 1 give
            // 111111, which matches index 0.
            typed = typed * 10 + keyBuffer[i];
         }
			while (index < cheatCodes.length) {
				if (typed == cheatCodes[index]) {
               reset();
               return index;
            }
         index++;
			}
      }
      return -1;
   }
   public static void startSequence() {
      reset();
      sequenceStart = System.currentTimeMillis();
   }
   /**
    * Leaves sequenceStart alone, so the 12-second window keeps running after a reset.
    */
   private static void reset() {
      writeIndex = 0;
      for (int i = 0; i < keyBuffer.length; i++) {
         keyBuffer[i] = 0;
      }
   }
}
