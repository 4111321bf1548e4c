/*
 * Shows a full-screen language picker on a 128x160 area. It draws a background image, then draws a
 * highlight image clipped to one row band, so only the selected row looks lit. Up and down keys
 * move a shared static index that wraps across five entries. Select stores the index and its
 * strings file name in static fields, removes entries from MainCanvas.enabledKeys depending on
 * RedFaction flags, marks the game launched and calls the midlet's startApp.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageCanvas extends Canvas
{
	private Image langBackground, langHighlight;
    private int width = 128;
    private int height = 160;

    public static int selectedIndex = 0;
    private int highlightX = 40;
    private int highlightY = 45;
    private int rowHeight = 14;
    private int highlightWidth = 48;
    public static String selectedLanguageFile;
    public static String[] languageFiles = {"Strings_EN.bin","Strings_FR.bin","Strings_IT.bin","Strings_DE.bin","Strings_ES.bin"};
    public RedFaction midlet;
    
    public LanguageCanvas(RedFaction midlet)
    {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        loadImages();
    }

    public final void loadImages()
    {
        try
        {
             langBackground = Image.createImage("/lan1.png");
             langHighlight = Image.createImage("/lan2.png");
    	}catch(IOException e){
               e.printStackTrace();
        }
                
     }

    protected final void paint(Graphics g) {        
            drawMenu(g);        
    }  
    
    public final void drawMenu(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0,0,width,height);
        
        g.drawImage(langBackground,(width/2),(height/2), Graphics.HCENTER | Graphics.VCENTER);
        // Clip band for the row: for index 2, y = 45 + 2*14 = 73 and height = 14 - 2 = 12, so only
        // that slice of the highlight image shows.
        g.setClip(highlightX, highlightY + (selectedIndex * rowHeight), highlightWidth, rowHeight-2);
        g.drawImage(langHighlight,(width/2),(height/2), Graphics.HCENTER | Graphics.VCENTER);
        
    }
    
    protected final void keyPressed(int keyCode) 
    {
    	switch (keyCode)
    	{
    	// Up: from 0 it wraps to 4, the last of the five files.
    	case -1:
    	case 50:
    		selectedIndex--;
    		if (selectedIndex<0) selectedIndex = 4;
    		break;
    	// Down: from 4 it wraps back to 0.
    	case -2:
    	case 56:
    		selectedIndex++;
    		if (selectedIndex>4) selectedIndex = 0;
    		break;
    	case -5:
    	case 53: 
    		RedFaction.selectedLanguage = selectedIndex;
	        // The wrapping above keeps the index in 0..4, so it always selects an entry here.
	        selectedLanguageFile = languageFiles[selectedIndex]; 
	        if (!RedFaction.gameLinkEnabled){
				MainCanvas.enabledKeys = RedFaction.removeElement(MainCanvas.enabledKeys, 124);
			}
			if (!RedFaction.demoMode){
				MainCanvas.enabledKeys = RedFaction.removeElement(MainCanvas.enabledKeys, 122);
				MainCanvas.enabledKeys = RedFaction.removeElement(MainCanvas.enabledKeys, 123);
			}else{
				MainCanvas.enabledKeys = RedFaction.removeElement(MainCanvas.enabledKeys, 32);
			}	            
    		// Set before startApp runs, and any exception from startApp is dropped.
    		RedFaction.launched = true;
    		try
    		{
    			midlet.startApp();
    		} catch (Exception e){
    			
    		}
    		break;
    		
    	}
        repaint();
        // Makes the repaint finish before this handler returns.
        serviceRepaints();        
    }
}
