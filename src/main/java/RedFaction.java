import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class RedFaction extends MIDlet implements Runnable {

    /**
     * Written by the worker thread in run and read by startApp on the lifecycle thread; volatile
     * makes that write visible across the two threads.
     */
    public static volatile ChapterGame game;


    /**
     * Marks that the worker thread has already been started, so each startApp after the first is
     * treated as a resume.
     */
    private static boolean started;

    /**
     * Cleared by the game when it shuts down.
     */
    static boolean running;


    protected final void startApp() throws MIDletStateChangeException {
        if (started) // resume
        {
            // The field is copied to a local before the null check, so the check and the call use
            // the same object even if the field changes in between.
            ChapterGame current = game;
            // A resume that arrives before run has assigned game does nothing.
            if (current != null) {
                current.resumeGame();
            }
        } else // start
        {
            started = true;

            // The game loop runs on its own thread, so startApp returns instead of blocking inside
            // game.run.
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
        GameScreen.pauseGame();
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameScreen.quit();
    }

    public final void run() {
        // Properties are read before the game is built, so the static flags are already set when
        // init runs; any exception in these steps is reported through ConsoleLog and the thread
        // then ends.
        try {
            readAppProperties();
            game = new ChapterGame(this);
            game.init();
            game.setState(23, (int[]) null);
            game.run();
        } catch (Exception error) {
            ConsoleLog.showError(error);
        }
    }


    /**
     * Set from the "Telstra-Mode" application property.
     */
    public static boolean telstraMode = false;
    /**
     * Trial texts, one entry per language (en, fr, it, de, es): heading,
     * description, buy button, start button, download button label and
     * full game prompt
     */
    public static String[] freeTrialTitles =
            {
                    "Free Trial",
                    "Démo gratuite",
                    "Prova gratuita",
                    "Kostenlose Demo",
                    "Demo gratis"
            };
    /**
     * The five-entry text arrays here follow the language order given in the comment above: index
     * 0 en, 1 fr, 2 it, 3 de, 4 es.
     */
    public static String[] trialDescriptions =
            {
                    "This is a trial version of Red Faction Guerrilla mobile game. First level for free.",
                    "Dans cette démo du jeu pour portable Red Faction Guerrilla. Premier niveau gratuit.",
                    "Quest è una versione demo del gioco per celluare ''Red Faction Guerrilla''. Primo livello gratuito.",
                    "Dies ist die demoversion des handyspiels 'Red Faction Guerrilla'. Der erste Level ist gratis!",
                    "Ésta es la versión de prueba del juego para móvil Red Faction Guerrilla. Primer nivel gratis."
            };
    public static String[] buyButtonLabels =
            {
                    "Get the game!",
                    "Acheter ce jeu !",
                    "Compra il gioco!",
                    "Hol'  dir das Spiel!",
                    "¡Compra el juego!"
            };
    public static String[] trialButtonLabels =
            {
                    "Start Trial",
                    "Lancer la démo",
                    "Inizia prova",
                    "Test starten",
                    "Iniciar la demo"
            };
    public static String[] fullGameButtonLabels =
            {
                    "Get It",
                    "Télécharger",
                    "Scarica",
                    "Hol's dir",
                    "Descargar"
            };
    public static String[] fullGameTexts =
            {
                    "Download the full game now!",
                    "Téléchargez le jeu complet ! ",
                    "Scarica il gioco completo! ",
                    "Hol dir die Vollversion!",
                    "Descarga el juego completo "
            };

    /**
     * Set from the "GameLinkEnabled" application property.
     */
    public static boolean gameLinkEnabled = false;
    /**
     * strings for the game link button for each of 5 localisation
     * languages
     */
    public static String[] gameLinkNames = new String[5];
    /**
     * strings for the game link URL for each of 5 localisation languages
     */
    public static String[] gameUrls = new String[5];
    /**
     * Set from the "Demo-Mode" application property.
     */
    public static boolean demoMode = false;
    /**
     * Read from the "Demo-URL" property when demo mode is on.
     */
    public static String demoUrl;
    /**
     * the status of cheat code activation.
     */
    public static boolean cheatsEnabled = false;
    public static int counter = 0;


    /**
     * Reads the application properties that configure the trial, game link,
     * demo and cheat modes.
     */
    public final void readAppProperties() {
        //set Telstra Mode
        String nt = getAppProperty2("Telstra-Mode");
        if (nt != null) {
            // Each boolean property is on only for the exact, case-sensitive text "TRUE"; "true"
            // sets it to false, and a missing property leaves the default false.
            telstraMode = (nt.equals("TRUE"));
        }
        //set upsell game link
        String gle = getAppProperty2("GameLinkEnabled");
        if (gle != null) {
            gameLinkEnabled = gle.equals("TRUE");
        }
        System.out.println("GameLinkEnabled:" + gameLinkEnabled);
        // Link names go through escape decoding and become "x" when missing, while URLs are stored
        // raw and stay null when missing; indexes 0 to 4 follow the en, fr, it, de, es order.
        if (gameLinkEnabled) {
            gameLinkNames[0] = getDecodedAppProperty("GameLinkName-en");
            gameLinkNames[1] = getDecodedAppProperty("GameLinkName-fr");
            gameLinkNames[2] = getDecodedAppProperty("GameLinkName-it");
            gameLinkNames[3] = getDecodedAppProperty("GameLinkName-de");
            gameLinkNames[4] = getDecodedAppProperty("GameLinkName-es");
            gameUrls[0] = getAppProperty2("GameUrl-en");
            gameUrls[1] = getAppProperty2("GameUrl-fr");
            gameUrls[2] = getAppProperty2("GameUrl-it");
            gameUrls[3] = getAppProperty2("GameUrl-de");
            gameUrls[4] = getAppProperty2("GameUrl-es");
            for (int i = 0; i < gameLinkNames.length; i++) {
                System.out.println("GameLink_Text[" + i + "]:" + gameLinkNames[i]);
                System.out.println("GameLinkURL[" + i + "]:" + gameUrls[i]);
            }
        }
        // Demo mode and its URL
        String du = getAppProperty2("Demo-Mode");
        if (du != null) {
            demoMode = (du.equals("TRUE"));
        }
        System.out.println("DemoMode:" + demoMode);
        if (demoMode) {
            // demoUrl stays null when demo mode is off or the property is missing.
            demoUrl = getAppProperty2("Demo-URL");
        }
        System.out.println("DemoURL:" + demoUrl);

        String cfs = getAppProperty2("Enable-Cheats");
        if (cfs != null) {
            cheatsEnabled = (cfs.equals("TRUE"));
        }
        System.out.println("EnableCheats:" + cheatsEnabled);
    }

    /**
     * Any exception from getAppProperty is swallowed and turned into null, so callers treat a
     * failed read the same as a missing key.
     */
    public final String getAppProperty2(String key) {
        try {
            return getAppProperty(key);
        } catch (Exception error) {
        }
        return null;
    }

    /**
     * Returns "x" both for a missing key and for any exception, including a malformed escape that
     * parseHexChar cannot parse.
     */
    public final String getDecodedAppProperty(String key) {
        try {
            String value = getAppProperty(key);
            if (value == null) {
                return "x";
            }
            return decodeUnicodeEscapes(value);

        } catch (Exception error) {
        }
        return "x";
    }

    public static final String decodeUnicodeEscapes(String message) {
        StringBuffer buffer = new StringBuffer();
        if (message != null) {
            int unicodeEscapeStartIndex = message.indexOf("\\u");
            int previousUnicodeEscapeStartIndex = -2;
            int messageLength = message.length();
            while (unicodeEscapeStartIndex < messageLength && unicodeEscapeStartIndex >= 0) {
                // An escape at index 0 has no text before it, so nothing is appended for it; for
                // later escapes the text runs from six chars after the previous escape up to this
                // one.
                if (unicodeEscapeStartIndex > 0) {
                    int previousMessageEndIndex = previousUnicodeEscapeStartIndex < 0 ? 0 : previousUnicodeEscapeStartIndex + 6;
                    String nonEscapedPart = message.substring(previousMessageEndIndex, unicodeEscapeStartIndex);
                    buffer.append(nonEscapedPart);
                }
                previousUnicodeEscapeStartIndex = unicodeEscapeStartIndex;
                String unicodeEscape = message.substring(unicodeEscapeStartIndex + 2, unicodeEscapeStartIndex + 6);
                String unescapedCharacter = parseHexChar(unicodeEscape);
                buffer.append(unescapedCharacter);
                unicodeEscapeStartIndex = message.indexOf("\\u", unicodeEscapeStartIndex + 1);
            }
            if (previousUnicodeEscapeStartIndex >= 0) {
                String lastPart = message.substring(previousUnicodeEscapeStartIndex + 6);
                buffer.append(lastPart);
            } else if (previousUnicodeEscapeStartIndex == -2) {
                buffer.append(message);
            }
        }
        return buffer.toString();
    }

    /**
     * The four hex digits are parsed as a signed short, so only 0000 to 7FFF parse; larger values
     * make Short.parseShort throw NumberFormatException. Surrounding spaces are removed first.
     */
    public static final String parseHexChar(String hexCharString) {
        short shortValue = Short.parseShort(hexCharString.trim(), 16);
        String unescapedCharacter = String.valueOf((char) shortValue);
        return unescapedCharacter;
    }

    /**
     * The result always has exactly one slot fewer than source, and every element not equal to
     * value is copied in order; the copy fits only when value occurs at least once, and with
     * exactly one occurrence the result is source with that entry removed.
     */
    public static final int[] removeValue(int[] source, int value) {
        int[] res = new int[source.length - 1];
        for (int i = 0, j = 0; i < source.length; i++) {
            if (source[i] != value) {
                res[j++] = source[i];
            }
        }
        return res;
    }
}
