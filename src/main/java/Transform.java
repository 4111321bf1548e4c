public final class Transform
{
   /** Owner. */
   EffectType owner;

   /** Input mode. */
   int mode;

   /** Source: a Unit, a position array, or null for the origin. */
   Object source;

   /** Base offset value. */
   int []offset = new int[3];

   /** Base xyz value. */
   int []velocity = new int[3];

   /** Base xyz value. */
   int []position = new int[3];

   /** Sample times. */
   int []times = new int[8];

   /** Samples. */
   int [][]samples = new int[8][4];

   /** Scale values, reset to 65536. */
   int []scale = new int[3];


   /***********************************************************
    * Reset.
    */
   final void reset()
   {
      owner = null;

      mode = 0;

      source = null;

      GameBaseCanvas.zeroArray(velocity);

      GameBaseCanvas.zeroArray(position);

      GameBaseCanvas.zeroArray(offset);

      // Scale resets to 65536 per axis, not to 0 like the other arrays.
      scale[0] = 65536;
      scale[1] = 65536;
      scale[2] = 65536;

      for (int i = 0; i < times.length; i++)
      {
         times[i] = 0;
      }

      // Arrays are cleared in place rather than reallocated, so held references stay valid.
      for (int i = 0; i < samples.length; i++)
      for (int j = 0; j < samples[i].length; j++)
      {
         samples[i][j] = 0;
      }
   }


   /***********************************************************
    * Get data pointer.
    */
   final int[] resolveData()
   {
      if (null == source)
      {
         // Returns the shared origin array itself, so a write changes it for every user.
         return GameBaseCanvas.origin;
      }
      else
      if (source instanceof Unit)
      {
         // Returns the unit's own pos array, so writes through it move the unit. A non-null source
         // that is neither a Unit nor an int[] throws ClassCastException.
         return ((Unit) source).pos;
      }
      else
      {
         return (int []) source;
      }
   }


   /***********************************************************
    * Release local pointers.
    */
   final void release()
   {
      if (null == source)
      {
         return;
      }

      // Keeps the last source position in velocity before the reference is dropped. With no
      // source, velocity is left unchanged.
      GameBaseCanvas.copyPoint(velocity, resolveData());

      source = null;
   }


   /***********************************************************
    * Set value.
    * @param elementIndex 1-3 offset x/y/z, 4-6 scale x/y/z
    * @param value
    */
   final void setValue(int elementIndex, int value)
   {
      // Indices outside 1-6, including 0, are ignored.
      switch (elementIndex)
      {
      case 1:
         offset[0] = value;
         break;

      case 2:
         offset[1] = value;
         break;

      case 3:
         offset[2] = value;
         break;

      case 4:
         scale[0] = value;
         break;

      case 5:
         scale[1] = value;
         break;

      case 6:
         scale[2] = value;
         break;
      }
   }
}
