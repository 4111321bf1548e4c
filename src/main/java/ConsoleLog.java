/*
 * Collects debug text and handles a small command queue. Print writes straight to the output
 * stream once open has set it; until then it keeps a rolling buffer of roughly the last 2000
 * characters. ShowError adds the context path and that buffer to a full-screen TextBox only while
 * no output stream is set. ProcessCommands drains queued commands under the queue's lock.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

public final class ConsoleLog
{
	private static OutputStream out;
	
    private static StringBuffer log = new StringBuffer();
    /**
     * Filled from outside this class; processCommands locks it while draining.
     */
    protected static Vector commands = new Vector();
    /**
     * ContextPath joins these from bottom to top, each followed by a dot.
     */
    private static Stack context = new Stack();
    
    protected static void processCommands()
    {
    	synchronized(commands) {
    		while (!commands.isEmpty()) {
    			String command;
    			// Takes the head and removes it after handling, so commands run in the order they
    			// were queued.
    			command = (String)commands.elementAt(0);
    			if (command.equals("quit")) {
    				GameScreen.quit();
    			} else if (command.equals("gc")) {
    				System.gc();
    				print("Mem total: " + Runtime.getRuntime().totalMemory() + " free: " + Runtime.getRuntime().freeMemory());
    			} else if (command.equals("mem")) {
    				print("Mem block: " + probeMemory());
    			} else {
    				// Unknown text is also shown as an in-game message.
    				ChapterGame.current.showMessage(command);
    				print("error: Unknown command");
    			}
    			commands.removeElementAt(0);
    		}
    	}
    }
	
	public static void print(String message)
	{
		String text = message + "\r\n";
		if (null != out) {
			try {
				out.write(text.getBytes());
				out.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// Trimming happens before appending, so the buffer can exceed 2000 characters by one
			// message.
			if (log.length() > 2 * 1000) {
				log.delete(0, log.length() - (2 * 1000));
			}
			log.append(text);
		}		
	}
	
	public static void showError(Throwable ex)
	{
		print(ex.toString());
		ex.printStackTrace();
		
		if (null == out) {
			String text = "";
			text += "--- CONTEXT:\r\n";
			text += contextPath();
			text += "\r\n";
			text += "--- LOG:\r\n";
			text += log.toString();
			GameScreen.display.setCurrent(new TextBox("Error", text, Math.max(1, text.length()), 0));
		}
	}
	
	public static void logMemory()
	{
		System.gc();
		print("Mem total: " + Runtime.getRuntime().totalMemory() + " free: " + Runtime.getRuntime().freeMemory());		
	}
	
	private static String contextPath()
	{
		StringBuffer chain = new StringBuffer();
		for (int i = 0; i < context.size(); i++) {
			chain.append(context.elementAt(i)).append(".");
		}
		return chain.toString();
	}
    
	// allocates ever larger blocks in 64 KB steps until an OutOfMemoryError
    private static long probeMemory()
    {
    	long mem = 0;
    	Object probe = null;
    	try {
    		for (;;) {
    			probe = null;
    			// Each attempt asks for 64 KB more than the last success; if 192 KB fails after
    			// 128 KB succeeded, the result is 128 KB.
    			probe = new byte[(int) (mem + (1 << 16))];
    			mem += (1 << 16);
    			System.gc();
    		}
    	} catch (OutOfMemoryError e) {
    	} finally {
    		System.gc();    		
    	}
    	return mem;
    }

    /// Opens console output on System.out.
    /// @return always true.
    public static boolean open()
    {
    	// Once set, print bypasses the buffer and showError skips the TextBox.
    	out = System.out;
    	return true;
    }

    public static void closeOutput()
    {
    	try {
			if (null != out) {
				out.close();
			}
		} catch (IOException ex) {
			showError(ex);
		}
    }
}
