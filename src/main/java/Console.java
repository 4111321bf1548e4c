import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/***********************************************************
* Console
***********************************************************/
public final class Console
{
   /** Output stream */
   protected static OutputStream out;

   /** Input stream */
   protected static InputStream in;

   /** Log */
   protected static StringBuffer log = new StringBuffer();

   /** Pending console string lines. */
   protected static java.util.Vector pendingLines = new java.util.Vector();

   /** Variable evaluation context stack. */
   protected static java.util.Stack contextStack = new java.util.Stack();

   /***********************************************************
    * Start reading input
    */
   protected static final boolean startReading(String socketAddr)
   {
      out = System.out;

      // Start thread
      if (null != in)
      {
         // The reader thread starts only when in is already set, because this method never assigns
         // it.
         new Thread(
            new Runnable()
            {
               public final void run()
               {
                  char   c;
                  StringBuffer line = new StringBuffer();

                  try
                  {
                     int r;
                     while ((r = in.read()) != -1)
                     {
                        c = (char) r;
                        // Each byte read becomes one char. A line is queued only at '\n', and '\r'
                        // is dropped, so "quit\r\n" arrives as "quit".
                        if (c == '\n')
                        {
                           // Guarded by the same lock that runPendingCommands holds while
                           // draining, since this thread adds to the vector while another thread
                           // removes from it.
                           synchronized(pendingLines) {pendingLines.addElement(line.toString());}

                           // Text with no trailing newline stays buffered and is never queued.
                           line.setLength(0);
                        }
                        else
                        if (c != '\r')
                        {
                           line.append(c);
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     // Any exception ends the reader thread for good, and later input is not read.
                     Console.logError(e);
                  }
               }
            }).start();
      }

      // Always true, so initialize never fails.
      return true;
   }


   /***********************************************************
    * Stop reading input and close streams.
    */
   protected static final void closeStreams()
   {
      try
      {
         if (null != out) out.close();
         // If closing out throws, in is left open.
         if (null != in) in.close();
      }
      catch (IOException e)
      {
         Console.logError(e);
      }
   }


   /***********************************************************
    * Execute console command.
    * @param command Pending console command line.
    */
   protected static final boolean runCommand(String command)
   {
      // Matching is exact and case-sensitive, so surrounding spaces make a command unknown.
      if (command.equals("quit"))
      {
         GameBaseCanvas.quitGame();
      }
      else
      if (command.equals("gc"))
      {
         System.gc();

         printLine("Mem total: " + Runtime.getRuntime().totalMemory() +
            " free: " + Runtime.getRuntime().freeMemory());
      }
      else
      if (command.equals("mem"))
      {
         long p = probeFreeMemory();
         printLine("Mem block: " + p);
      }
      else
      {
         // Unknown text is still forwarded as a message before the error is printed and false is
         // returned.
         GameMidlet.instance.addMessage(command);
         printLine("error: Unknown command");
         return false;
      }

      return true;
   }


   /***********************************************************
    * Execute console commands.
    */
   protected static final void runPendingCommands()
   {
      // Commands run in arrival order while the lock is held, so the reader blocks on adding lines
      // until the queue is empty. Each line is removed only after it has run.
      synchronized(pendingLines)
      {
         // Run all pending commands
         while (!pendingLines.isEmpty())
         {
            // Run command
            runCommand((String) pendingLines.elementAt(0));

            // Remove command
            pendingLines.removeElementAt(0);
         }
      }
   }


   /***********************************************************
    * Print string to console, or append it to the log.
    * @param s String to be logged.
    */
   public static final void print(String s)
   {
      if (null != out)
      {
         try
         {
            // Uses the platform default encoding.
            out.write(s.getBytes());
            out.flush();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else
      {
         // Limit log size
         if (log.length() > 2000)
         {
            // Trims the oldest text so at most 2000 characters remain before appending. With 2500
            // stored, the first 500 go. The log can still exceed 2000 by the length of s.
            log.delete(0, log.length() - 2000);
         }

         log.append(s);
      }
   }


   /***********************************************************
    * Print line to console.
    * @param s String to be logged.
    */
   public static final void printLine(String s)
   {
      print(s + "\r\n");
   }


   /***********************************************************
    * Log trace info and show textbox with error trace.
    * @param t throwable
    */
   public static final void logError(Throwable t)
   {
      printLine(t.toString());

      t.printStackTrace();

      if (null == out)
      {
         String errorLog = "";

         errorLog += "--- CONTEXT:\r\n";
         errorLog += getContext();
         errorLog += "\r\n";

         errorLog += "--- LOG:\r\n";
         errorLog += log.toString();

         // This runs only when there is no output stream, and the error trace replaces the current
         // screen. The box capacity equals the text length so the full text fits.
         GameBaseCanvas.display.setCurrent(
            new TextBox("Error", errorLog, Math.max(1, errorLog.length()), TextField.ANY));
      }
   }


   /***********************************************************
    * Print memory status.
    */
   public static final void printMemory()
   {
      System.gc();

      printLine("Mem total: " + Runtime.getRuntime().totalMemory() +
         " free: " + Runtime.getRuntime().freeMemory());
   }


   /***********************************************************
    * Get variable evaluation context.
    */
   public static final String getContext()
   {
      StringBuffer context = new StringBuffer();

      for (int i = 0; i < contextStack.size(); i++)
      {
         // Joins the stack bottom to top, each entry followed by a dot, so a then b gives "a.b.".
         // An empty stack gives "".
         context.append(contextStack.elementAt(i)).append(".");
      }

      return context.toString();
   }


   /***********************************************************
    * Start reading input from console and open streams.
    * @param m MIDlet
    */
   public static final boolean initialize(MIDlet m)
   {
      if (!startReading(""))
      {
         return false;
      }

      return true;
   }


   /***********************************************************
    * Close streams.
    */
   public static final void close()
   {
      closeStreams();
   }


   /***********************************************************
    * Get memory block.
    * Doesn't fragment heap.
    */
   protected static final long probeFreeMemory()
   {
      // Allocates ever larger arrays in 64 KiB steps, dropping the previous one each time, until
      // allocation fails. The result is the largest size that succeeded. If 196608 succeeds and
      // 262144 fails, 196608 is returned.
      long probeSize = 0;
      Object probe = null;
      final long blockSize = 1 << 16;

      try
      {
         while (true)
         {
            probe = null;
            probe = new byte[(int) (probeSize + blockSize)];
            probeSize += blockSize;
            System.gc();
         }
      }
      catch (OutOfMemoryError e)
      {
         return probeSize;
      }
      finally
      {
         // Runs after the return value is fixed, to reclaim the probe arrays.
         System.gc();
      }
   }
}
