package buffer;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Utf8;

public class Table
{
   public int pos;
   public int vtable;
   public int vtableLength;
   public ByteBuffer buffer;

   public Table()
   {
      // The shared Utf8 codec is created by the first Table built.
      Utf8.getDefault();
   }

   public final void init(int position, ByteBuffer buf) 
   {
      buffer = buf;

      if (buf != null) {
         pos = position;
         // the vtable offset is stored relative to the table position
         vtable = position - buf.getInt(position);

         vtableLength = buffer.getShort(vtable);
      }
      else 
      {
         pos = 0;
         vtable = 0;
         vtableLength = 0;
      }
   }

   /**
    * For non-negative positions, a position at or past vtableLength gives 0, as does any position
    * after init with a null buffer.
    */
   public final int fieldOffset(int position) 
   {
      return position < vtableLength ? (int) buffer.getShort(vtable + position) : 0;
   }
}
