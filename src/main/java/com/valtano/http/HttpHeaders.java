package com.valtano.http;

import com.valtano.util.InputBuffer;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores any number of headers of any type as byte arrays.
 *
 */
public class HttpHeaders {
   private static final Log log = LogUtils.makeLogger();
   private static final int INITIAL_CAPACITY = 20;
   private static final int BUFFER_SIZE = 100;
   /**
    * names.
    */
   protected byte[][] names;
   /**
    * Name Lengths.
    */
   protected int[] nameLengths;
   /**
    * Names for comparision in lower case.
    */
   protected byte[][] lowerNames;
   /**
    * Values.
    */
   protected byte[][] values;
   /**
    * Value Lengths.
    */
   protected int[] valueLengths;
   /**
    * Count.
    */
   protected int count;
   /**
    * Buffer.
    */
   protected char[] buffer;
   protected HttpRequestConnection handler;
   private static final int STATE_START = 0;
   private static final int STATE_NAME = 1;
   private static final int STATE_VALUE = 2;
   private static final int STATE_VALUE_LEADING_SPACE = 3;
   private static final int STATE_LINE_END = 4;
   private static final int STATE_FOLD = 5;
   public static final boolean ALLOW_FOLDING = true;

   /**
    * Creates a new HttpHeaders object.
    */
   public HttpHeaders()
   {
      this.reset();
      this.buffer = new char[BUFFER_SIZE];
   }

   /**
    * Append header field.
    *
    * @param name  the name of the header.
    * @param val value to set.
    */
   public final void add(String name, String val)
   {
      if (name == null || val == null)
      {
         throw new IllegalArgumentException(strings[10]);
      }
      this.add(name.getBytes(), val.getBytes());
   }

   /**
    * Append header field.
    *
    * @param name  the name of the header.
    * @param val value to set.
    * @throws IllegalArgumentException if the value is <code>null</code>
    */
   public final void add(byte[] name, byte[] val)
   {
      if (log.isTraceEnabled())
      {
         log.trace(strings[3] + new String(name) + strings[5] + new String(val));
      }
      if (val == null)
      {
         throw new IllegalArgumentException(strings[2] + name + strings[4]);
      }
      if (count >= this.names.length)
      {
         this.grow();
      }
      this.names[count] = name;
      this.nameLengths[count] = name.length;
      this.lowerNames[count] = Util.bytesToLower(name);
      this.values[count] = val;
      this.valueLengths[count] = val.length;
      count++;
   }

   /**
    * Set header field.
    *
    * @param name  the name of the header.
    * @param value to set.
    */
   public final void set(String name, String value)
   {
      if (name == null || value == null)
      {
         throw new IllegalArgumentException(strings[10]);
      }
      this.set(name.getBytes(), value.getBytes());
   }

   /**
    * Set header field.
    *
    * @param name  the name of the header.
    * @param value to set.
    */
   public final void set(byte[] name, byte[] value)
   {
      if (log.isTraceEnabled())
      {
         log.trace(strings[9] + new String(name) + strings[5] + new String(value));
      }

      if (value == null)
      {
         throw new IllegalArgumentException(strings[2] + name + strings[4]);
      }

      int index = this.indexOf(name, count - 1);

      if (index < 0)
      {
         this.add(name, value);
      }
      else
      {
         this.values[index] = value;
         this.valueLengths[index] = value.length;
      }
   }

   /**
    * Searches backwards from startIndex for a header with the given name, ignoring case.
    */
   private int indexOf(byte[] name, int startIndex)
   {
      byte[] lowerName = Util.bytesToLower(name);
      for (int i = startIndex; i >= 0; i--)
      {
         if (this.names[i] != null && Util.bytesEqual(lowerName, this.lowerNames[i], this.nameLengths[i]))
         {
            return i;
         }
      }

      return -1;
   }

   /**
    * Doubles the capacity of the header arrays.
    */
   private final void grow()
   {
      byte[][] newNames = new byte[names.length * 2][];
      System.arraycopy(names, 0, newNames, 0, names.length);
      names = newNames;
      int[] newNameLengths = new int[nameLengths.length * 2];
      System.arraycopy(nameLengths, 0, newNameLengths, 0, nameLengths.length);
      nameLengths = newNameLengths;

      byte[][] newLowerNames = new byte[lowerNames.length * 2][];
      System.arraycopy(lowerNames, 0, newLowerNames, 0, lowerNames.length);
      lowerNames = newLowerNames;

      byte[][] newValues = new byte[values.length * 2][];
      System.arraycopy(values, 0, newValues, 0, values.length);
      values = newValues;
      int[] newValueLengths = new int[valueLengths.length * 2];
      System.arraycopy(valueLengths, 0, newValueLengths, 0, valueLengths.length);
      valueLengths = newValueLengths;
   }

   /**
    * Get header field.
    *
    * @param index Index of the variable in question.
    * @return header field by number
    */
   public final String getName(int index)
   {
      if (index >= count || names[index] == null)
      {
         return null;
      }

      try
      {
         return new String(names[index], 0, nameLengths[index], strings[0]);
      }
      catch (UnsupportedEncodingException u)
      {
         Util.impossible(u);
      }

      return null;
   }

   /**
    * Get header field.
    *
    * @param index Index of the variable in question.
    * @return header field by number.
    */
   public final String getValue(int index)
   {
      if (index >= count || values[index] == null)
      {
         return null;
      }

      try
      {
         if (valueLengths[index] == 0)
         {
            return null;
         }
         return new String(values[index], 0, valueLengths[index], strings[0]);
      }
      catch (UnsupportedEncodingException u)
      {
         Util.impossible(u);
      }

      return null;
   }

   /**
    * Return true if the headers contain the name.
    *
    * @param name The name to "look-up".
    * @return True if this name is contained in the headers.
    */
   public final boolean containsName(byte[] name)
   {
      if (name == null)
      {
         return false;
      }

      if (indexOf(name, count - 1) >= 0)
      {
         return true;
      }

      return false;
   }

   /**
    * Return the value associated with the name. If there is more than one header with the
    * name, the last added is returned.
    */
   public final String get(byte[] name)
   {
      if (name == null)
      {
         return null;
      }

      int index = indexOf(name, count - 1);

      if (index >= 0)
      {
         return getValue(index);
      }

      return null;
   }

   /**
    * Return the value associated with the name. If there is more than one header with the
    * name, the last added is returned. This method uses the default character set.
    */
   public final String get(String name)
   {
      if (name == null)
      {
         return null;
      }

      return get(name.getBytes());
   }

   /**
    * Remove a value from the collection. If more than one instance of the header is there, they
    * are all removed.
    *
    * @param name The field name of the header to remove.
    */
   public final void remove(String name)
   {
      this.remove(name.getBytes());
   }

   /**
    * Remove a value from the collection. If more than one instance of the header is there, they
    * are all removed.
    *
    * @param name The field name of the header to remove.
    */
   public final void remove(byte[] name)
   {
      if (log.isTraceEnabled())
      {
         log.trace(strings[1] + new String(name));
      }

      int index = count - 1;

      while ((index = indexOf(name, index)) >= 0)
      {
         this.names[index] = null;
         this.lowerNames[index] = null;
         this.values[index] = null;
      }
   }

   /**
    * Gets the count of the number of headers.
    *
    * @return The size value
    */
   public final int size()
   {
      return count;
   }

   /**
    * Clears the list of headers.
    */
   public final void reset()
   {
      names = new byte[INITIAL_CAPACITY][];
      if (nameLengths == null)
      {
         nameLengths = new int[INITIAL_CAPACITY];
      }
      lowerNames = new byte[INITIAL_CAPACITY][];
      values = new byte[INITIAL_CAPACITY][];
      if (valueLengths == null)
      {
         valueLengths = new int[INITIAL_CAPACITY];
      }

      count = 0;
   }

   /**
    * After a carriage return, reads the next byte and fails unless it is a line feed.
    *
    * @throws IOException on end of input or if the byte is not a line feed.
    */
   private void expectLineFeed(int nextByte, InputBuffer httpIs)
         throws IOException
   {
      if (nextByte == '\n')
      {
         return;
      }
      if (httpIs.pos >= httpIs.limit)
      {
         httpIs.fill();
         if (httpIs.limit == -1)
         {
            throw new IOException(strings[8]);
         }
      }
      nextByte = 0xFF & httpIs.data[httpIs.pos++];
      if (nextByte != '\n')
      {
         throw new HttpException(Util.escapeForPrint(strings[6] + Character.toString((char) nextByte)
                                                           + strings[7] + Integer.toString(nextByte, 16) + ""));
      }
   }

   /**
    * parse headers.
    *
    * @throws IOException .
    */
   public final void parse(InputBuffer httpIs, HttpRequestConnection httpConnect)
         throws IOException
   {
      this.parse(httpIs, httpConnect, false, 0);
   }

   /**
    * parse headers.
    *
    * @param pushedByte a byte already read to be processed first, or 0.
    * @throws IOException .
    */
   public final void parse(InputBuffer httpIs, HttpRequestConnection httpConnect,
                           boolean httpHeaderEnd, int pushedByte)
         throws IOException
   {
      this.reset();

      int bufferIndex = 0;
      int state = STATE_START;
      int lastWhiteSpace = 0;
      // 1 while the current value holds only 7 bit bytes, 0 otherwise
      int asciiOnly = 1;
      byte[] buffer = null;
      int nextByte = 0;

      this.handler = httpConnect;
      byte[] inputData = httpIs.data;

      while (true)
      {
         if (pushedByte != 0)
         {
            nextByte = pushedByte;
            pushedByte = 0;
         }
         else
         {
            if (httpIs.pos >= httpIs.limit)
            {
               httpIs.fill();

               if (httpIs.limit == -1)
               {
                  if (state == STATE_LINE_END)
                  {
                     return;
                  }

                  throw new IOException(strings[8]);
               }
            }

            nextByte = 0xFF & inputData[httpIs.pos++];
         }

         switch (state)
         {
            case STATE_START:

               if (nextByte == '\n' || nextByte == '\r')
               {
                  if (!httpHeaderEnd)
                  {
                     expectLineFeed(nextByte, httpIs);
                  }

                  return;
               }

               if (count >= this.names.length)
               {
                  this.grow();
               }

               state = STATE_NAME;
               buffer = names[count] = new byte[BUFFER_SIZE];

               bufferIndex = 0;

               // No continue here so this byte starts the name

            case STATE_NAME:

               if (nextByte == ' ' || nextByte == '\t')
               {

                  // Whitespace in the name is ignored

               }
               else if (nextByte == ':')
               {

                  // We are done with this field and ready to rock
                  // 'n roll

                  this.lowerNames[count] = Util.bytesToLower(names[count]);
                  this.nameLengths[count] = bufferIndex;
                  bufferIndex = 0;
                  state = STATE_VALUE_LEADING_SPACE;
                  asciiOnly = 1;
                  buffer = values[count] = new byte[BUFFER_SIZE];

                  continue;
               }
               else
               {
                  buffer[bufferIndex++] = (byte) nextByte;

                  if (bufferIndex >= buffer.length)
                  {

                     // Grow

                     byte[] nbuffer = new byte[buffer.length * 2];
                     System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
                     names[count] = buffer = nbuffer;
                  }
               }

               continue;

            case STATE_VALUE_LEADING_SPACE:

               if (nextByte == ' ' || nextByte == '\t')
               {

                  // ignore

                  continue;
               }
               else
               {
                  state = STATE_VALUE;

                  // No continue here so we do the following processing
               }

            case STATE_VALUE:

               if (nextByte != '\n' && nextByte != '\r')
               {
                  if (nextByte == ' ' || nextByte == '\t')
                  {
                     if (lastWhiteSpace == 0)
                     {
                        lastWhiteSpace = nextByte;
                     }
                     else
                     {
                        continue;
                     }
                  }
                  else
                  {
                     lastWhiteSpace = 0;
                  }

                  buffer[bufferIndex++] = (byte) nextByte;

                  if (nextByte > 0x7F)
                  {
                     asciiOnly = 0;
                  }

                  if (bufferIndex >= buffer.length)
                  {

                     // Grow

                     byte[] nbuffer = new byte[buffer.length * 2];
                     System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
                     values[count] = buffer = nbuffer;
                  }
                  continue;
               }

               if (bufferIndex > 0)
               {

                  // If there was any whitespace at the end, ignore it

                  if (buffer[bufferIndex - 1] == ' '
                             || buffer[bufferIndex - 1] == '\t')
                  {
                     bufferIndex--;
                  }
               }

               if (!httpHeaderEnd)
               {
                  expectLineFeed(nextByte, httpIs);
               }

               state = STATE_LINE_END;

               continue;

            case STATE_LINE_END:

               if (ALLOW_FOLDING && (nextByte == ' ' || nextByte == '\t'))
               {

                  // A folded line continues the value after a single space

                  buffer[bufferIndex++] = ' ';

                  if (bufferIndex >= buffer.length)
                  {

                     // Grow

                     byte[] nbuffer = new byte[buffer.length * 2];
                     System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
                     values[count] = buffer = nbuffer;
                  }

                  state = STATE_VALUE_LEADING_SPACE;
                  lastWhiteSpace = ' ';

                  continue;
               }

               if (buffer != null)
               {

                  if (bufferIndex > 0)
                  {
                     if (buffer[bufferIndex - 1] == ' '
                                || buffer[bufferIndex - 1] == '\t')
                     {
                        bufferIndex--;
                     }
                  }

                  if (asciiOnly == 0)
                  {
                     this.values[count] = new String(buffer, 0, bufferIndex).getBytes();
                     this.valueLengths[count] = this.values[count].length;
                  }
                  else
                  {
                     this.valueLengths[count] = bufferIndex;
                  }

                  handler.processHeader(this.lowerNames[count], this.nameLengths[count], this.values[count],
                          this.valueLengths[count]);

                  count++;
               }

               if (nextByte == '\r' || nextByte == '\n')
               {
                  if (!httpHeaderEnd)
                  {
                     expectLineFeed(nextByte, httpIs);
                  }

                  return;
               }

               pushedByte = nextByte;
               state = STATE_START;
         }
      }
   }

   /**
    * Logs the headers at debug level.
    */
   public void dump()
   {
      log.debug(this.toString());
   }

   /**
    * Return the entire collection of headers as a Map, with the header name as key (String) and
    * List of header values (Strings).
    *
    * @return A map containing the headers, never null.
    */
   public Map getMap()
   {
      if (this.count == 0)
      {
         return Collections.EMPTY_MAP;
      }

      Map map = new HashMap(this.count);

      for (int i = 0; i < this.count; i++)
      {

         byte[] nameBytes = this.names[i];
         if (nameBytes == null)
         {
            continue;
         }

         List lst = new ArrayList();

         for (int ii = 0; ii < this.count; ii++)
         {
            if (this.names[ii] != null
                       && Arrays.equals(nameBytes, 0, nameLengths[i], this.names[ii], 0, this.nameLengths[ii]))
            {
               lst.add(new String(this.values[ii], 0, this.valueLengths[ii]));
            }
         }

         map.put(new String(nameBytes, 0, nameLengths[i]), lst);
      }

      return map;
   }

   /**
    * grow Chars.
    */
   private final void growChars()
   {
      char[] nbuffer = new char[buffer.length * 2];
      System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
      buffer = nbuffer;
   }

   /**
    * write a header.
    *
    * @param stream The output stream.
    * @param name   The name of the header.
    * @param value  The value of the header.
    * @throws IOException Any IO exception.
    */
   private final void writeHeader(OutputStream stream, byte[] name, int nameLength, byte[] value, int valueLength)
         throws IOException
   {
      if (log.isTraceEnabled())
      {
         log.trace(strings[13] + new String(name, 0, nameLength) + strings[5] + new String(value, 0, valueLength));
      }

      stream.write(name, 0, nameLength);
      stream.write(Util.COLON_SPACE_BYTES);
      stream.write(value, 0, valueLength);
      stream.write(Util.CRLF_BYTES);
   }

   /**
    * Writes the headers to the output stream.
    *
    * @param stream the output stream.
    * @throws IOException any IO exception.
    */
   public final void writeTo(OutputStream stream)
         throws IOException
   {
      for (int i = 0; i < this.count; i++)
      {

         // If null, this header was removed

         if (this.names[i] != null)
         {
            this.writeHeader(stream, this.names[i], this.nameLengths[i], this.values[i], this.valueLengths[i]);
         }
      }
   }

   /**
    * Gets the string representation of these headers.
    *
    * @return The string value
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < this.count; i++)
      {
         // If null, this header was removed
         if (this.names[i] == null)
         {
            continue;
         }
         if (sb.length() > 0)
         {
            sb.append("\n");
         }
         sb.append(new String(this.names[i], 0, this.nameLengths[i]) + strings[11]
                           + new String(this.lowerNames[i], 0, this.nameLengths[i]) + strings[12]
                           + new String(this.values[i], 0, this.valueLengths[i]));
      }

      return sb.toString();
   }
   private static String[] strings = new String[]
   {
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars("")),
      xorDecode(toKeyChars(""))
   };
   private static char[] toKeyChars(String string)
   {
      char[] chars = string.toCharArray();
      if (chars.length == 1)
      {
         chars[0] ^= 0x54;
      }
      return chars;
   }
   private static String xorDecode(char[] chars)
   {
      for (int i = 0, n = chars.length; i < n; i++)
      {
         int key;
         switch (i % 5)
         {
         case 0:
            key = 0x78;
            break;
         case 1:
            key = 0x7c;
            break;
         case 2:
            key = 0x19;
            break;
         case 3:
            key = 0x17;
            break;
         default:
            key = 0x54;
         }
         chars[i] ^= key;
      }
      return new String(chars).intern();
   }
}
